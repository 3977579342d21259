/*
 * Runs another Player's commands one at a time on its own background HandlerThread and sends any
 * failure to the EventBus as an error event. open, play, pause, seekTo, release, and setVolume for
 * players that are not AbstractLocalPlayer instances are each wrapped in a PlayerTask. Each task
 * is posted to a Handler bound to this thread's looper and runs in handleMessage. Queries and
 * muteVolume call the wrapped player directly on the caller's thread. newPlayer replaces the
 * wrapped player after queueing release of the previous one, and a flag drops a release that
 * directly follows another release.
 */
package com.calvezo.player.core.decorator;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calvezo.player.Config;
import com.calvezo.player.core.AbstractLocalPlayer;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.Player;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

public class ThreadPlayer extends HandlerThread implements Handler.Callback, Player {

    private static final String TAG = "PlayerWorkerThread";

    private final EventBus mEventBus;

    /**
     * The wrapped player, null until newPlayer is first called; the query methods dereference it
     * without a check, so they need newPlayer to have run first.
     */
    private Player mPlayer;
    private Handler mExecutor;
    /**
     * True only between a queued release and the next submit. So release, release queues one
     * release, while release, play, release queues both.
     */
    private boolean mIsLastCommandRelease;

    public ThreadPlayer(EventBus eventBus) {
        super(TAG, THREAD_PRIORITY_BACKGROUND);
        mEventBus = eventBus;
        // The thread starts here; getLooper waits for the looper, so mExecutor is set before any
        // submit.
        start();
        mExecutor = new Handler(getLooper(), this);
    }

    /**
     * The old player's release task already captured that player, so replacing mPlayer right after
     * does not redirect it; returning this lets the factory hand out the same decorator every
     * time.
     */
    public ThreadPlayer newPlayer(Player player) {
        if (mPlayer != null) {
            release();
        }
        mPlayer = player;
        return this;
    }

    /**
     * Posts the message to player executor loop
     * @param task is a command (task) to be executed in player thread
     */
    protected void submit(PlayerTask task) {
        // Clearing here lets a release follow any other command; submitRelease relies on this
        // running before it sets the flag.
        mIsLastCommandRelease = false;

        // With no player, nothing is queued and subscribers get an IllegalPlayerStateException
        // wrapped in PlayerEvent.Error instead.
        if (mPlayer == null) {
            sendErrorEvent(new IllegalPlayerStateException());
        } else {
            // The what value 0 is not read; handleMessage dispatches on obj alone.
            Message msg = Message.obtain(mExecutor, 0, task);
            if (msg != null) {
                mExecutor.sendMessage(msg);
            }
        }
    }

    private void submitRelease(PlayerTask task) {
        if (mIsLastCommandRelease) {
            Log.w(TAG, "Cannot release player twice!");
            return;
        }

        submit(task);

        // Must come after submit, because submit clears the flag.
        mIsLastCommandRelease = true;
    }

    @Override public boolean handleMessage(Message msg) {
        // Objects that are not Runnable are ignored; returning true marks every message as
        // handled.
        if (msg.obj != null && msg.obj instanceof Runnable) {
            // execute received task
            Runnable task = (Runnable) msg.obj;
            try {
                task.run();
            } catch (Exception e) {
                // Catching here keeps the looper running, so commands queued behind a failing one
                // still execute.
                sendErrorEvent(e);
            }
        }
        return true;
    }

    private void sendErrorEvent(Throwable e) {
        Log.e(TAG, "Internal player exception", e);
        // PlayerExceptions are posted as they are; any other throwable is wrapped in a new
        // PlayerException first.
        if (e instanceof PlayerException) {
            mEventBus.post(new PlayerEvent.Error((PlayerException) e));
        } else {
            mEventBus.post(new PlayerEvent.Error(new PlayerException(e)));
        }
    }

    @Override
    public void open(final DataSource dataSource) {
        // The task captures mPlayer when it is created, so it acts on the player that was current
        // when the call was made.
        submit(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.open(dataSource);
            }
        });
    }

    @Override
    public void play() {
        submit(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.play();
            }
        });
    }

    @Override
    public boolean canPlay() {
        return mPlayer.canPlay();
    }

    @Override
    public void pause() {
        submit(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.pause();
            }
        });
    }

    @Override
    public boolean canPause() {
        return mPlayer.canPause();
    }

    @Override
    public void release() {
        submitRelease(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.release();
                try {
                    // The sleep blocks this thread, so commands already queued for a newly
                    // swapped-in player wait until it ends.
                    Thread.sleep(Config.LocalPlayer.WAIT_BEFORE_PLAYER_CHANGE_MS);
                } catch (InterruptedException e) {
                    Log.wtf(TAG, e);
                }
            }
        });
    }

    @Override
    public void seekTo(final int position) {
        submit(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.seekTo(position);
            }
        });
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    @Override
    public void setVolume(final int volume) {
        if (mPlayer instanceof AbstractLocalPlayer) {
            // local players change the volume on the calling thread
            mPlayer.setVolume(volume);
            return;
        }

        // other players change the volume via the worker thread
        submit(new PlayerTask(mPlayer) {
            @Override public void run() {
                player.setVolume(volume);
            }
        });
    }

    @Override
    public int getVolume() {
        return mPlayer.getVolume();
    }

    @Override
    public void muteVolume() {
        mPlayer.muteVolume();
    }

    @Override
    public PlaybackState getPlaybackState() {
        return mPlayer.getPlaybackState();
    }

    @Override
    public PlaybackTimeline getPlaybackTimeline() {
        return mPlayer.getPlaybackTimeline();
    }

    /**
     * Holds the player captured at construction; subclasses supply run, which executes on the
     * worker thread.
     */
    private static abstract class PlayerTask implements Runnable {

        protected final Player player;

        private PlayerTask(Player player) {
            this.player = player;
        }

    }
}
