/*
 * Draws the indicators shown over playing video: a blinking record mark driven by record start and
 * stop events, and a countdown text for the watch timeout. Events arrive through the event bus
 * between onCreate, which registers, and onDestroy, which unregisters; a null bus leaves the layer
 * inert. Timeout updates are posted to the text view's queue before the text changes. A player
 * open event hides the countdown until the next timeout update brings it back.
 */
package com.calvezo.player.controller.overlay.layer.playback;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.util.PlayerUtils;

import de.greenrobot.event.EventBus;

public final class PlaybackLayerView extends LayerView implements WatchTimeoutControllerEventListener.TimeoutChanged,
        OverlayControllerEventListener.RecordStart, OverlayControllerEventListener.RecordStop, PlayerEventListener.Open {

    /**
     * Threshold in seconds: the countdown is shown only once the remaining timeout is at most 600
     * seconds.
     */
    private static final long WATCH_TIMEOUT_TIME_SHOW_IN_SEC = 10L * 60L; // 10 min

    private final EventBus mEventBus;
    private final View mRecordIndicator;
    private final TextView mWatchTimeoutText;

    public PlaybackLayerView(final Context context, final EventBus eventBus) {
        super(context);

        final LayoutInflater inflater = getInflater();
        inflater.inflate(R.layout.playback_layer, this, true);

        this.mEventBus = eventBus;

        this.mRecordIndicator = findViewById(R.id.indicator_rec);
        this.mRecordIndicator.setVisibility(View.GONE);

        this.mWatchTimeoutText = (TextView) findViewById(R.id.watch_timeout_text);
        this.mWatchTimeoutText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.mEventBus != null) {
            this.mEventBus.register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mEventBus != null) {
            this.mEventBus.unregister(this);
        }
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStart event) {
        setRecordButtonVisible(true);
    }

    @Override
    public void onEventMainThread(OverlayControllerEvent.RecordStop event) {
        setRecordButtonVisible(false);
    }

    private void setRecordButtonVisible(boolean visible) {
        // Clearing first stops any blink already running, so repeated RecordStart events don't
        // stack animations and RecordStop leaves no animation on the hidden view.
        this.mRecordIndicator.clearAnimation();
        if (!visible) {
            this.mRecordIndicator.setVisibility(View.GONE);
        } else {
            // Alpha fades from 1 to 0 over one second and then back, repeating until
            // clearAnimation, which gives a two-second blink cycle.
            final Animation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(1000l);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            this.mRecordIndicator.setVisibility(View.VISIBLE);
            this.mRecordIndicator.startAnimation(animation);
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.Open event) {
        this.mWatchTimeoutText.setVisibility(View.GONE);
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutChanged event) {
        final long watchTimeout = event.getTimeout();
        // The timeout is captured in a final local for the Runnable; the view update then runs
        // later on the UI thread through the view's message queue.
        this.mWatchTimeoutText.post(new Runnable() {
            @Override
            public void run() {
                updateWatchTimeoutView(watchTimeout);
            }
        });
    }

    private void updateWatchTimeoutView(final long watchTimeout) {
        // Example: 300 seconds passes the 600-second check, becomes 300000 ms for
        // PlayerUtils.toTime and is shown through the watch_timeout string; 900 seconds hides the
        // text instead. Zero and negative values also pass the check and are shown.
        if (watchTimeout <= WATCH_TIMEOUT_TIME_SHOW_IN_SEC) {
            final Context context = getContext();
            // With no context the text and its visibility are left as they were.
            if (context != null) {
                final String time = PlayerUtils.toTime(watchTimeout * DateUtils.SECOND_IN_MILLIS);
                this.mWatchTimeoutText.setText(Html.fromHtml(context.getString(R.string.watch_timeout, time)));
                if (this.mWatchTimeoutText.getVisibility() == GONE) {
                    this.mWatchTimeoutText.setVisibility(VISIBLE);
                }
            }
        } else {
            if (this.mWatchTimeoutText.getVisibility() == VISIBLE) {
                this.mWatchTimeoutText.setVisibility(GONE);
            }
        }
    }
}
