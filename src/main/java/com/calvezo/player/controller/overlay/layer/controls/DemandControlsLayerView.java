/*
 * On-demand controls: the base layer with the demand bottom panel, a time bar driven by
 * TimelineChanged events, and seeking when the thumb is released. The back button is always
 * hidden, so fullscreen never forces the top panel open through it and title padding is not
 * adjusted.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.view.View;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.PlaybackTimeline;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.IllegalPlayerStateException;
import com.calvezo.util.Log;
import com.calvezo.view.TimeBar;

import de.greenrobot.event.EventBus;

public final class DemandControlsLayerView extends AbstractControlsLayerView
        implements PlayerEventListener.TimelineChanged {

    /* View Layout */
    private final TimeBar mTimeBar;

    public DemandControlsLayerView(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment, eventBus, false);

        // Looked up after the superclass has inflated the demand bottom panel.
        mTimeBar = (TimeBar) findViewById(R.id.timebar);
        mTimeBar.setThumbListener(new SeekChangeListener());
        // initial initialization of the time bar
        mTimeBar.resetTime();
    }

    @Override
    protected void updateBackButton(View backButton, boolean isFullscreen) {
        // always hide back button for demand stream
        backButton.setVisibility(View.GONE);
    }

    /**
     * Position, duration and buffered percent are pushed to the bar on every timeline event, on
     * the main thread.
     */
    @Override
    public void onEventMainThread(PlayerEvent.TimelineChanged event) {
        // get current timeline
        PlaybackTimeline timeline = event.getTimeline();
        // update time view
        mTimeBar.setTime(timeline.getPosition(), timeline.getDuration(), timeline.getBufferedPercent());
    }

    private final class SeekChangeListener extends TimeBar.ThumbAdapter {
        @Override
        public void onThumbEnd(int position) {
            try {
                if (getPlayerFragment().isReady()) {
                    // seek to new position
                    getPlayerFragment().seekTo(position);
                }
            } catch (IllegalPlayerStateException e) {
                Log.wtf(e);
            }
        }
    }
}
