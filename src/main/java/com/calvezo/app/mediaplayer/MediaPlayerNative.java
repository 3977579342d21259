/*
 * Uses the Android MediaPlayer for local playback, routing volume through the system multimedia
 * volume and honouring a data source's start offset. The constructor pins the player's own volume
 * at full, setDataSource stores the offset, and start seeks to it once before playing. The dirty
 * flag is not supported: it always reads false.
 */
package com.calvezo.app.mediaplayer;

import android.media.MediaPlayer;

import com.calvezo.app.util.support.SupportUtils;

import java.io.IOException;

/**
 * Implementation of the IMediaPlayer using native media player.
 */
public class MediaPlayerNative extends MediaPlayer implements IMediaPlayer {

    private int mStartTime;

    /**
     * Creates a new instance of the {@link MediaPlayerNative} class.
     */
    public MediaPlayerNative() {
        // Player gain stays at full so loudness depends only on the multimedia volume set through
        // SupportUtils.
        super.setVolume(1, 1);
    }

    @Override
    public void setVolume(int volume) {
        SupportUtils.setMultimediaVolume(volume);
    }

    @Override
    public int getVolume() {
        return SupportUtils.getMultimediaVolume();
    }

    @Override
    public int adjustVolume(int volume) {
        return SupportUtils.adjustMultimediaVolume(volume);
    }

    @Override
    public void setDataSource(final DataSource dataSource)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (dataSource == null || dataSource.getUri() == null) {
            throw new IllegalArgumentException("Data source cannot be null and must contain valid URI.");
        }
        // Kept in milliseconds until the next start.
        mStartTime = dataSource.getStartTime();
        setDataSource(dataSource.getUri().toString());
    }

    @Override
    public boolean isDirty() {
        return false;
    }
    @Override
    public void setDirty(boolean dirty) {
        // nothing to do here
    }

    @Override
    public void start() {
        // The seek happens before playback begins and only once, since the offset is cleared.
        if (mStartTime > 0) {
            seekTo(mStartTime);
            mStartTime = 0;
        }
        super.start();
    }
}
