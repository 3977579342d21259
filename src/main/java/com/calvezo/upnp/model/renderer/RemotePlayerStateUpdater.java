/*
 * Runs a given Runnable repeatedly on a Timer thread by scheduling a fresh one-shot task after
 * each run, rather than using a fixed-rate schedule. A tick runs only while start has been called,
 * stop has not been called, and the subclass's isReady returns true. When any of these checks
 * fails the task does not reschedule itself, so the chain ends and start must be called again to
 * resume.
 */
package com.calvezo.upnp.model.renderer;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RemotePlayerStateUpdater extends Timer {

    public final static long DEFAULT_UPDATE_INTERVAL = 1000;
    private Runnable mUpdateRunnable;
    private long mUpdateInterval;
    private boolean mDoUpdate;

    public RemotePlayerStateUpdater(Runnable updateRunnable) {
        this(updateRunnable, DEFAULT_UPDATE_INTERVAL);
    }

    public RemotePlayerStateUpdater(Runnable updateRunnable, long updateInterval) {
        // Creates a non-daemon timer thread; stop does not cancel it, so the thread stays alive
        // after polling ends.
        super(false);
        this.mUpdateInterval = DEFAULT_UPDATE_INTERVAL;
        // Zero is allowed and makes each tick reschedule itself with no delay.
        if (updateInterval < 0) {
            throw new IllegalArgumentException("Specified update interval may not be a negative value!");
        }
        this.mUpdateInterval = updateInterval;
        if (updateRunnable == null) {
            throw new IllegalArgumentException("Update runnable may not be null!");
        }
        this.mUpdateRunnable = updateRunnable;
    }

    /**
     * Runs the first tick at once; calling start again without stop begins a second, independent
     * chain of tasks.
     */
    public void start() {
        mDoUpdate = true;
        schedule(getTask(), 0);
    }

    /**
     * Only clears the flag; a tick that is already running finishes, and the next tick sees the
     * flag and does not reschedule.
     */
    public void stop() {
        mDoUpdate = false;
    }

    private boolean doUpdate() {
        return mDoUpdate && isReady();
    }

    private TimerTask getTask() {
        return new TimerTask() {

            @Override
            public void run() {
                if (doUpdate()) {
                    mUpdateRunnable.run();
                    // The delay counts from the end of the update, so a 300 ms update with the
                    // default 1000 ms interval starts ticks about 1300 ms apart.
                    schedule(getTask(), mUpdateInterval);
                }
            }

        };
    }

    /**
     * Checked before every tick; returning false ends the polling chain rather than skipping a
     * single tick.
     */
    protected abstract boolean isReady();
}
