package com.calvezo.player.exception;

/**
 * Exception thrown when some error occurs in player.
 */
public class PlayerException extends RuntimeException {

    private int mWhat;
    private int mExtra;
    private int mTextResId;

    /**
     * Sets what and extra to 0, so isMediaPlayerError still reports true when textResId is
     * non-zero.
     */
    public PlayerException(int textResId) {
        this(0, 0, textResId);
    }

    /**
     * Leaves textResId at 0, meaning no user-facing text resource.
     */
    public PlayerException(int what, int extra) {
        this(what, extra, 0);
    }

    public PlayerException(int what, int extra, int textResId) {
        mWhat = what;
        mExtra = extra;
        mTextResId = textResId;
    }

    public PlayerException(Throwable throwable) {
        super(throwable);
    }

    /**
     * @return error type (source of error)
     */
    public int getWhat() {
        return mWhat;
    }

    /**
     * @return error code of error
     */
    public int getExtra() {
        return mExtra;
    }

    public int getTextResId() {
        return mTextResId;
    }

    /**
     * @return true if exception represents MediaPlayer error, false otherwise
     */
    public boolean isMediaPlayerError() {
        // True whenever any code or text resource was set, and also when no cause is attached;
        // only the Throwable constructor with a non-null cause gives false.
        return mWhat != 0 || mExtra != 0 || mTextResId != 0 || getCause() == null;
    }

}
