/*
 * Holds the last known position, duration and buffered percentage. Readers can use it from any
 * thread, and only this package can write to it.
 */
package com.calvezo.player.core;

public class PlaybackTimeline {

    private volatile int mPosition;
    private volatile int mDuration;
    private volatile int mBufferedPercent;

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        // The position is clamped to the range 0 to duration. With a duration of 60000, -5 becomes
        // 0 and 70000 becomes 60000. While the duration is still 0, every position stores 0.
        mPosition = Math.min(Math.max(0, position), mDuration);
    }

    public int getDuration() {
        return mDuration;
    }

    void setDuration(int duration) {
        // A negative duration is stored as 0.
        mDuration = Math.max(0, duration);
    }

    public int getBufferedPercent() {
        return mBufferedPercent;
    }

    void setBufferedPercent(int mBufferedPercent) {
        // Values outside 0 to 100 are ignored, and the previous percentage stays.
        if (mBufferedPercent >= 0 && mBufferedPercent <= 100) {
            this.mBufferedPercent = mBufferedPercent;
        }
    }

    @Override
    public String toString() {
        return "PlaybackTimeline {position=" + mPosition + ", duration=" + mDuration + ", buffered=" + mBufferedPercent + "}";
    }
}
