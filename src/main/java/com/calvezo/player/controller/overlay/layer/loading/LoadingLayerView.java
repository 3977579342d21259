/*
 * Inflates the loading_layer layout into itself and adds no behaviour; showing and hiding are left
 * to its superclass and the overlay.
 */
package com.calvezo.player.controller.overlay.layer.loading;

import android.content.Context;
import android.view.LayoutInflater;

import com.calvezo.player.R;
import com.calvezo.player.controller.overlay.layer.LayerView;

public final class LoadingLayerView extends LayerView {

    public LoadingLayerView(final Context context) {
        super(context);

        final LayoutInflater inflater = getInflater();
        inflater.inflate(R.layout.loading_layer, this, true);
    }
}
