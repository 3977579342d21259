/*
 * Shows the idle screen of the player overlay: a logo that gives way to a play button, and a
 * notice when the watch timeout expires. The play button appears only when a receiver start event
 * arrives while the layer is visible and the fragment has a data source, and clicking it calls
 * open on the fragment. The layer registers on the event bus in onCreate and unregisters in
 * onDestroy, so events are handled only between those calls. onShow puts the logo back first, so
 * each showing starts without the play button.
 */
package com.calvezo.player.controller.overlay.layer.idle;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.WatchTimeoutControllerEvent;
import com.calvezo.player.controller.event.WatchTimeoutControllerEventListener;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.player.receiver.event.ReceiverEventListener;

import de.greenrobot.event.EventBus;

public final class IdleLayerView extends LayerView implements View.OnClickListener, WatchTimeoutControllerEventListener.TimeoutExpired, ReceiverEventListener.OnStart {

    private final VideoPlayerFragment mPlayerFragment;

    private final EventBus mEventBus;

    private final ImageView mLogoImage;

    private final ImageButton mPlayButton;
    private final View mWatchTimeoutExpired;

    public IdleLayerView(final VideoPlayerFragment playerFragment, final  EventBus eventBus) {
        super(playerFragment.getActivity());

        this.mPlayerFragment = playerFragment;

        this.mEventBus = eventBus;

        final LayoutInflater inflater = getInflater();
        inflater.inflate(R.layout.idle_layer, this, true);

        this.mLogoImage = (ImageView) findViewById(R.id.idle_logo);
        // Keeps any drawable the layout already sets, and falls back to the idle_logo resource
        // only when none is set.
        if (this.mLogoImage.getDrawable() == null) {
            this.mLogoImage.setImageResource(R.drawable.idle_logo);
        }

        this.mPlayButton = (ImageButton) findViewById(R.id.play_button);
        this.mPlayButton.setOnClickListener(this);

        this.mWatchTimeoutExpired = findViewById(R.id.watch_timeout_expired_text);
        // The timeout notice and the play button both start hidden; nothing in this class hides
        // the notice again once it is shown.
        this.mWatchTimeoutExpired.setVisibility(GONE);
        setPlayButtonVisible(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A null bus is allowed; the layer then never receives receiver or timeout events.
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
    public void onShow() {
        setPlayButtonVisible(false);
        super.onShow();
    }

    @Override
    public void onClick(View v) {
        this.mPlayerFragment.open();
    }

    @Override
    public void onEventMainThread(ReceiverEvent.OnStart event) {
        // The play button is offered only while this layer is on screen and the fragment holds a
        // data source, so there is something for open to act on.
        if (isVisible() && this.mPlayerFragment.getDataSource() != null) {
            setPlayButtonVisible(true);
        }
    }

    /**
     * Logo and play button are mutually exclusive: after each call exactly one of the two is
     * visible.
     */
    private void setPlayButtonVisible(boolean visible) {
        if (visible) {
            this.mLogoImage.setVisibility(View.GONE);
            this.mPlayButton.setVisibility(View.VISIBLE);
        } else {
            this.mPlayButton.setVisibility(View.GONE);
            this.mLogoImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEventMainThread(WatchTimeoutControllerEvent.TimeoutExpired event) {
        this.mWatchTimeoutExpired.setVisibility(VISIBLE);
    }
}
