/*
 * Adds device-local pieces to the base player. When opening a non-file stream off the main thread,
 * it first blocks until the network is available. It also maps the AudioManager music stream
 * volume to a 0–100 scale. Subclasses reach the context through getContext.
 */
package com.calvezo.player.core;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.calvezo.player.Config;
import com.calvezo.player.R;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.Stream;
import com.calvezo.util.Log;
import com.calvezo.util.NetworkUtils;

import de.greenrobot.event.EventBus;

public abstract class AbstractLocalPlayer extends AbstractPlayer {

    private final Context mContext;
    private final AudioManager mAudioManager;

    protected AbstractLocalPlayer(final EventBus eventBus, final PlaybackTimelineUpdater timelineUpdater, final Context context) {
        super(eventBus, timelineUpdater);

        this.mContext = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void open(final DataSource dataSource) {
        super.open(dataSource);
        // The wait comes after super.open because the protocol check reads the data source that
        // super.open stores.
        waitForNetwork();
    }

    private void waitForNetwork() {
        // Only network streams are waited for, and only off the main thread, where blocking would
        // not stall the UI; if the network stays down past the configured wait, open throws a
        // network_error PlayerException.
        if (getStreamProtocol() != Stream.StreamProtocol.FILE && Looper.myLooper() != Looper.getMainLooper()) {
            if (!NetworkUtils.isNetworkAvailable(this.mContext)) {
                Log.w(TAG, "Network not available, wait...");
                if (!NetworkUtils.waitForNetwork(this.mContext, Config.LocalPlayer.WAIT_FOR_NETWORK_CONNECTION)) {
                    throw new PlayerException(R.string.network_error);
                }
            }
        }
    }

    protected final Context getContext() {
        return this.mContext;
    }

    @Override
    public void setVolume(final int value) {
        // Example: 150 clamps to 100; with a maximum of 15, a value of 50 gives 50*15/100 = 7,
        // rounded down by integer division.
        final int part = Math.min(Math.max(value, 0), 100);
        final int max = this.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, part * max / 100, 0);
    }

    @Override
    public int getVolume() {
        final int max = this.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int part = this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: 7 of 15 gives 46 (46.67 truncated), so setting then reading may not return the
        // same number; a maximum of 0 yields 0 instead of dividing by zero.
        return max > 0 ? (int) ((double) part / (double) max * 100d) : 0;
    }

    @Override
    public void muteVolume() {
        // Toggles: a volume above zero gets muted, and a volume that already reads zero gets
        // unmuted.
        this.mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, !isMutedVolume());
    }

    private boolean isMutedVolume() {
        return this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }
}
