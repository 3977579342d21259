package com.calvezo.player.controller.overlay.layer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base overlay layer: starts INVISIBLE and runs onShow before becoming visible and onHide after
 * becoming hidden.
 */
public class LayerView extends RelativeLayout {

    /** Context used to construct this view. */
    private final Context mContext;

    /**
     * Constructs LayerView with basic properties.
     *
     * @param context Current context
     */
    public LayerView(Context context) {
        super(context);
        mContext = context;

        // initially overlay layer is not visible
        setVisibility(INVISIBLE);
    }

    /**
     * Returns whether this layer is visible.
     *
     * @return true if this layer is visible
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Sets layer visible.
     *
     * @param visible Layer visible flag
     */
    public void setVisible(boolean visible) {
        // onShow runs before the view becomes visible, so subclasses can fill in content without a
        // visible flash.
        if (visible) {
            // prepare layer to show
            onShow();
            // show layer
            setVisibility(VISIBLE);
            // request focus
            requestFocus();
        } else {
            // hide layer
            setVisibility(INVISIBLE);
            // prepare layer to hide
            onHide();
        }
    }

    /**
     * Returns this layer as view instance.
     *
     * @return this as view instance
     */
    public View toView() {
        return this;
    }

    /** Callback called when this layer is created. */
    public void onCreate() {
        // do nothing
    }

    /** Callback called when this layer is destroyed. */
    public void onDestroy() {
        // do nothing
    }

    /** Callback called before this layer will be shown. */
    public void onShow() {
        // do nothing
    }

    /** Callback called before this layer will be hidden. */
    public void onHide() {
        // do nothing
    }

    /**
     * Get {@link LayoutInflater} that can be used to inflate layout.
     *
     * @return associated layout inflater instance
     */
    public LayoutInflater getInflater() {
        return LayoutInflater.from(mContext);
    }

}
