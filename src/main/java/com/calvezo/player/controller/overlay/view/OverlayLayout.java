/*
 * A full-size frame that holds one view per overlay Layer and shows at most one of them at a time.
 * The map starts with a null entry for every Layer in enum order. setLayer swaps a layer's view in
 * at the old view's child index, and setActiveLayer hides every layer before showing the chosen
 * one. The active layer is remembered, so replacing views re-shows it. destroy hides and destroys
 * all layer views and empties both the map and the layout, after which layers must be set again.
 */
package com.calvezo.player.controller.overlay.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvezo.player.controller.overlay.OverlayController.Layer;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class OverlayLayout extends FrameLayout {

    private static final String TAG = Log.makeLogTag(OverlayLayout.class);

    /**
     * Keys follow enum order; a key mapped to null means that layer has no view yet.
     */
    private final Map<Layer, LayerView> mLayerList = new LinkedHashMap<Layer, LayerView>(Layer.values().length);
    private Layer mActiveLayer;

    public OverlayLayout(final Context context) {
        super(context);

        // init empty layers list
        for (final Layer layer : Layer.values()) {
            // Filling every key up front fixes iteration order to the enum order, whatever order
            // layers are later set in.
            this.mLayerList.put(layer, null);
        }

        // init view parameters
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // init focus params
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Child views get focus first; the layout itself takes focus only when none of them wants
        // it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void destroy() {
        hideAllLayers();

        for (final Layer layer : Layer.values()) {
            final LayerView layerView = this.mLayerList.get(layer);
            if (layerView != null) {
                layerView.onDestroy();
            }
        }

        // After clear the map holds no keys at all, so getLayerView returns null for every layer
        // and setActiveLayer skips every layer until setLayer runs again.
        this.mLayerList.clear();
        this.mActiveLayer = null;

        removeAllViews();
    }

    public void setLayer(final Layer layer, final LayerView screen) {
        hideAllLayers();

        // Example: replacing the view of a layer that already has one puts the new view at the old
        // view's child index, so the stacking order of layers is kept.
        final LayerView oldScreen = this.mLayerList.get(layer);
        this.mLayerList.put(layer, screen);

        replaceScreen(oldScreen, screen);
        // Only the remembered active layer is shown again; if the replaced layer is not the active
        // one, it stays hidden.
        if (this.mActiveLayer != null) {
            showLayer(this.mActiveLayer);
        }
    }

    public LayerView getLayerView(final Layer layer) {
        return this.mLayerList.get(layer);
    }

    public Layer getActiveLayer() {
        return this.mActiveLayer;
    }

    public void setActiveLayer(final Layer layer) {
        // Nothing changes when the layer is already active or has no view, so the current layer
        // stays visible.
        if (this.mActiveLayer == layer) {
            Log.v(TAG, "This layer is already selected."); // it's ok
        } else if (this.mLayerList.get(layer) == null) {
            Log.v(TAG, "This layer is not set, skip selection."); // also ok
        } else {
            Log.d(TAG, "Layer changed to: " + layer);
            hideAllLayers();
            showLayer(layer);
        }
    }

    private void hideAllLayers() {
        for (final LayerView layerView : this.mLayerList.values()) {
            if (layerView != null) {
                if (layerView.isVisible()) {
                    layerView.setVisible(false);
                }
            }
        }
    }

    private void showLayer(final Layer layer) {
        requestLayout();
        requestFocus();

        this.mActiveLayer = layer;

        final LayerView layerView = this.mLayerList.get(layer);
        if (layerView != null) {
            layerView.setVisible(true);
        }
    }

    /**
     * With no old view the new one is appended on top; a null new view just removes the old one;
     * if the old view has no parent, only a warning is logged and the new view is not added.
     */
    private void replaceScreen(final LayerView src, final LayerView dst) {
        if (src != null) {
            final View view = src.toView();
            final ViewGroup parent = (ViewGroup) view.getParent();

            if (parent == null) {
                Log.w(TAG, "Parent not found!");
            } else {
                final int index = parent.indexOfChild(view);
                parent.removeView(view);

                if (dst != null) {
                    parent.addView(dst.toView(), index);
                }
            }
        } else if (dst != null) {
            addView(dst.toView());
        }
    }
}
