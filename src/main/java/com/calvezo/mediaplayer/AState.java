package com.calvezo.mediaplayer;

/**
 * Represents a single parameter per item.
 *
 * @param <T> A generic type of the value.
 */
public abstract class AState<T> {

    /**
     * Default lifetime of a state value in milliseconds, so a value is treated as current for one
     * second after it is set.
     */
    public static final long DEFAULT_TTL = 1000L;

    private long mInitTime;
    private long mTtl = DEFAULT_TTL;
    private boolean mIsAdjusting;

    /**
     * Retrieves a value of the state.
     *
     * @param updateHook A hook that is responsible for conducting state value update before
     *                   retrieval.
     * @return The current value of the state.
     */
    public T getValue(Runnable updateHook) {
        // The hook runs before the read so it can refresh the value first; a null hook just
        // returns the stored value.
        if (updateHook != null) {
            updateHook.run();
        }
        return getValue();
    }

    /**
     * Retrieves a current state value.
     *
     * @return The current value of the state.
     */
    public abstract T getValue();

    /**
     * Specifies a state value.
     *
     * @param value The state value to be set.
     */
    public abstract void setValue(T value);

    /**
     * Fixates initialization time, from which the state's time to live is counted.
     */
    public void fixateInitTime() {
        mInitTime = System.currentTimeMillis();
    }

    /**
     * Retrieves time to live. The number of milliseconds until the state is no longer valid.
     *
     * @return The number of milliseconds until the state is no longer valid.
     */
    public long getTtl() {
        return mTtl;
    }

    /**
     * Specifies time to live.
     *
     * @param ttl The number of milliseconds until the state is no longer valid.
     */
    public void setTtl(long ttl) {
        // Zero is allowed and makes the value current only within the same millisecond it was set.
        if (ttl < 0) {
            throw new IllegalArgumentException("Specified TTL value must be >= 0.");
        }
        this.mTtl = ttl;
    }

    /**
     * Checks whether the state value is up to date. The value is not
     * up to date if {@link #mTtl} of the state expired.
     *
     * @return {@code true} if the value is up to date; {@code false} otherwise.
     */
    public boolean isActual() {
        // A state whose init time was never fixated counts as current forever; otherwise it is
        // current while the elapsed time is at most the TTL, so with a TTL of 1000 a value set
        // 1000 ms ago is still current and one set 1001 ms ago is not.
        return mInitTime <= 0 || (System.currentTimeMillis() - mInitTime <= mTtl);
    }

    public boolean isAdjusting() {
        return mIsAdjusting;
    }

    public void setAdjusting(boolean isAdjusting) {
        mIsAdjusting = isAdjusting;
    }

    /**
     * Checks if the value is a null value and throws {@link IllegalArgumentException} if it is.
     *
     * @param value A value to be checked regarding null value
     * @throws IllegalArgumentException If specified value is a null value.
     */
    protected void checkNullValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Specified value may not be null!");
        }
    }

}
