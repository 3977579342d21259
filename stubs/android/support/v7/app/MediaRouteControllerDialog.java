package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.mediarouter.R;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteControllerDialog} (the library is not served): a
 * plain dialog naming the selected route, with a button that disconnects it (selects the default
 * route). It closes itself when the route is unselected or removed.
 */
public class MediaRouteControllerDialog extends AlertDialog {
    private final MediaRouter mRouter;
    private final MediaRouter.RouteInfo mRoute;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismissFor(route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            dismissFor(route);
        }
    };

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        mRouter = MediaRouter.getInstance(getContext());
        mRoute = mRouter.getSelectedRoute();
        setTitle(mRoute.getName());
        setMessage(mRoute.getDescription());
        // The library's controller dialog also offers a volume control for the route; this stub
        // shows only its name, its description and a disconnect button.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.mr_controller_disconnect),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRoute.isSelected()) {
                            mRouter.selectRoute(mRouter.getDefaultRoute());
                        }
                        dismiss();
                    }
                });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mRouter.addCallback(MediaRouteSelector.EMPTY, mCallback, MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
    }

    @Override
    public void onDetachedFromWindow() {
        mRouter.removeCallback(mCallback);
        super.onDetachedFromWindow();
    }

    private void dismissFor(MediaRouter.RouteInfo route) {
        if (route == mRoute && isShowing()) {
            dismiss();
        }
    }
}
