/*
 * Media route button that installs its own dialog factory, so the route controller dialog comes
 * from the extended fragment and dialog classes below.
 */
package com.calvezo.app.upnp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.mediarouter.R;
import android.util.AttributeSet;

public class MediaRouteButtonStyled extends MediaRouteButton {

    public MediaRouteButtonStyled(Context context) {
        // With no attributes given, the chain falls back to the library's mediaRouteButtonStyle
        // default style attribute.
        this(context, null);
    }

    public MediaRouteButtonStyled(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public MediaRouteButtonStyled(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this factory the base button would build the library's stock controller dialog
        // fragment.
        setDialogFactory(new MediaRouteDialogFactoryExt());
    }

    /**
     * Adds nothing over the base dialog for now. It only gives a place to override behaviour
     * later.
     */
    private static class MediaRouteControllerDialogExt extends MediaRouteControllerDialog {
        public MediaRouteControllerDialogExt(Context context, int theme) {
            super(context, theme);
        }

        // nothing to override yet
    }

    /**
     * Public and static, as the system must be able to recreate the fragment through its
     * no-argument constructor.
     */
    public static class MediaRouteControllerDialogFragmentExt extends MediaRouteControllerDialogFragment {
        @Override
        public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
            // Passes the fragment's theme through, so the dialog keeps the style set on the
            // fragment.
            return new MediaRouteControllerDialogExt(context, getTheme());
        }


    }

    private class MediaRouteDialogFactoryExt extends MediaRouteDialogFactory {
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            return new MediaRouteControllerDialogFragmentExt();
        }
    }
}
