/*
 * Decides which overlay layer is visible over the player view, from two inputs: player state
 * changes from the bus, and tap or close events that toggle between playback and controls. Both
 * paths end in setLayer, which switches the layout's active layer and posts LayerChanged on a real
 * change. The layout's active layer and the last applied player state are the shared state. The
 * constructor builds the layout, registers on the bus, creates every layer view, attaches the
 * layout and applies the fragment's current state; destroy undoes the registration and the
 * attachment.
 */
package com.calvezo.player.controller.overlay;

import android.content.Context;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.event.ControllerEventListener;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;
import com.calvezo.player.controller.overlay.event.OverlayControllerEventListener;
import com.calvezo.player.controller.overlay.layer.ErrorLayerView;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.controller.overlay.layer.idle.IdleLayerView;
import com.calvezo.player.controller.overlay.layer.loading.LoadingLayerView;
import com.calvezo.player.controller.overlay.layer.playback.PlaybackLayerView;
import com.calvezo.player.controller.overlay.view.OverlayLayout;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.core.view.PlayerView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Base controller implementation. Owns a root layout for layers.
 */
public abstract class BaseOverlayController implements ControllerEventListener.Tap, OverlayController,
        OverlayControllerEventListener.Close, PlayerEventListener.StateChanged {

    private final VideoPlayerFragment mFragment;
    private final PlayerView mPlayerView;
    private final EventBus mEventBus;
    private final OverlayLayout mLayout;

    /**
     * Starts null, so the first non-null state is always applied; a repeated StateChanged with the
     * same state is ignored.
     */
    private PlaybackState mLastPlayerState;

    /**
     * Layer open action raised from the player state model.
     */
    private final Map<PlaybackState, Layer> mEvents = new HashMap<PlaybackState, Layer>() {{
        // A state with no entry here leaves the layer unchanged, though it is still recorded as
        // the last state.
        put(PlaybackState.IDLE, Layer.IDLE);
        put(PlaybackState.PREPARING, Layer.LOADING);
        put(PlaybackState.PLAYING, Layer.PLAYBACK);
        put(PlaybackState.COMPLETED, Layer.CONTROLS); // controls on complete
        put(PlaybackState.ERROR, Layer.ERROR);
    }};

    /**
     * Layer open-close actions raised from user events.
     * Only two layers can be 'open' and 'closed':
     * - Playback Layer: close action opens Controls layer,
     * - Controls Layer: close action opens Playback layer.
     */
    private final Map<Layer, Layer> mToggleOpenCloseEvents = new HashMap<Layer, Layer>() {{
        // Only these two layers toggle; a tap or close while IDLE, LOADING or ERROR is active
        // changes nothing.
        put(Layer.PLAYBACK, Layer.CONTROLS);
        put(Layer.CONTROLS, Layer.PLAYBACK);
    }};

    public BaseOverlayController(final VideoPlayerFragment fragment,
            final PlayerView playerView, final EventBus eventBus) {
        mFragment = fragment;
        mPlayerView = playerView;
        mEventBus = eventBus;

        mLayout = new OverlayLayout(fragment.getActivity());
        // Registered before layer views are built, so this controller receives bus events from
        // construction on, and after its layout exists, which the state change handler posts to.
        mEventBus.register(this);
        createLayerViews();

        // The current playback state is applied directly, so the first layer matches the player
        // even if no StateChanged event follows.
        mPlayerView.addView(mLayout);
        updateLayerByPlayerState(fragment.getPlaybackState());
    }

    protected final Context getContext() {
        return mFragment.getActivity();
    }

    protected final VideoPlayerFragment getFragment() {
        return mFragment;
    }

    protected final EventBus getEventBus() {
        return mEventBus;
    }

    @Override
    public void destroy() {
        // Unregistering first stops bus events from reaching this controller while its layout is
        // being torn down.
        mEventBus.unregister(this);
        mLayout.destroy();
        mPlayerView.removeView(mLayout);
    }

    @Override
    public void setLayer(final Layer layer) {
        final Layer oldLayer = getLayer();
        // The layout is updated even when the layer is unchanged, but LayerChanged is posted only
        // on a real change: setting PLAYBACK while PLAYBACK is active posts nothing.
        mLayout.setActiveLayer(layer);
        if (oldLayer != layer) {
            onLayerChanged(layer);
        }
    }

    /**
     * Notifies about active layer change.
     * @param layer Layer instance
     */
    protected void onLayerChanged(final Layer layer) {
        mEventBus.post(new OverlayControllerEvent.LayerChanged(layer));
    }

    @Override
    public Layer getLayer() {
        return mLayout.getActiveLayer();
    }

    private void createLayerViews() {
        // Each layer view gets onCreate before it is handed to the layout; a layer whose factory
        // returns null gets no view in the layout.
        for (final Layer layer : Layer.values()) {
            final LayerView layerView = createLayerView(layer);
            if (layerView != null) {
                layerView.onCreate();
                mLayout.setLayer(layer, layerView);
            }
        }
    }

    private LayerView createLayerView(final Layer layer) {
        final LayerView view;
        // Subclasses choose views by overriding the protected factory methods below, not this
        // switch; enum values without a case yield null.
        switch (layer) {
            case IDLE:
                view = createIdleLayerView();
                break;
            case LOADING:
                view = createLoadingLayerView();
                break;
            case PLAYBACK:
                view = createPlaybackLayerView();
                break;
            case CONTROLS:
                view = createControlsLayerView();
                break;
            case ERROR:
                view = createErrorLayerView();
                break;
            default:
                view = null;
                break;
        }
        return view;
    }

    /**
     * Creates {@link com.calvezo.player.controller.overlay.layer.LayerView}
     * for {@link com.calvezo.player.controller.overlay.OverlayController.Layer#IDLE} type.
     * @return IdleLayerView
     */
    protected LayerView createIdleLayerView() { return new IdleLayerView(getFragment(), getEventBus()); }

    /**
     * Creates {@link com.calvezo.player.controller.overlay.layer.LayerView}
     * for {@link com.calvezo.player.controller.overlay.OverlayController.Layer#LOADING} type.
     * @return LoadingLayerView
     */
    protected LayerView createLoadingLayerView() { return new LoadingLayerView(getContext()); }

    /**
     * Creates {@link com.calvezo.player.controller.overlay.layer.LayerView}
     * for {@link com.calvezo.player.controller.overlay.OverlayController.Layer#PLAYBACK} type.
     * @return PlaybackLayerView
     */
    protected LayerView createPlaybackLayerView() { return new PlaybackLayerView(getContext(), getEventBus()); }

    /**
     * Creates {@link com.calvezo.player.controller.overlay.layer.LayerView}
     * for {@link com.calvezo.player.controller.overlay.OverlayController.Layer#CONTROLS} type.
     * @return LayerView
     */
    protected LayerView createControlsLayerView() { return new LayerView(getContext()); }

    /**
     * Creates {@link com.calvezo.player.controller.overlay.layer.LayerView}
     * for {@link com.calvezo.player.controller.overlay.OverlayController.Layer#ERROR} type.
     * @return ErrorLayerView
     */
    protected LayerView createErrorLayerView() { return new ErrorLayerView(getFragment(), getEventBus()); }

    @Override
    public void onEventMainThread(final ControllerEvent.Tap event) {
        updateLayerByControllerEvent();
    }

    @Override
    public void onEventMainThread(final OverlayControllerEvent.Close event) {
        updateLayerByControllerEvent();
    }

    @Override
    public void onEvent(final PlayerEvent.StateChanged event) {
        // The state is read now, but the layer change runs later through the layout's message
        // queue, because onEvent runs on the posting thread, which need not be the UI thread.
        final PlaybackState state = event.getPlaybackState();
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                updateLayerByPlayerState(state);
            }
        });
    }

    private void updateLayerByControllerEvent() {
        // With no active layer there is nothing to toggle, so the call is ignored.
        final Layer oldLayer = getLayer();
        if (oldLayer != null && mToggleOpenCloseEvents.containsKey(oldLayer)) {
            setLayer(mToggleOpenCloseEvents.get(oldLayer));
        }
    }

    // play -> open playback layer (kept when controls are already shown)
    // complete -> open controls layer
    // error -> open error layer
    private void updateLayerByPlayerState(final PlaybackState newState) {
        if (mLastPlayerState != newState) {
            mLastPlayerState = newState;
            if (mEvents.containsKey(newState)) {
                Layer layer = mEvents.get(newState);
                // Example: COMPLETED maps to CONTROLS; if CONTROLS is already active, setLayer is
                // skipped and no LayerChanged is posted.
                if (!isActiveLayer(layer)) {
                    setLayer(layer);
                }
            }
        }
    }

    private boolean isActiveLayer(final Layer layer) {
        final Layer active = getLayer();
        // Since && binds tighter than ||: layer PLAYBACK with CONTROLS active gives true, layer
        // ERROR with CONTROLS active gives false, and any layer equal to the active one gives
        // true.
        return active != null &&
                (layer == Layer.PLAYBACK && active == Layer.CONTROLS || active == layer);
    }
}
