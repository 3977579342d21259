package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteActionProvider} (the library is not served): the
 * action bar item holding a {@link MediaRouteButton}; the item is visible while some route other
 * than the default one matches the selector.
 */
public class MediaRouteActionProvider extends ActionProvider {
    private final MediaRouter mRouter;
    /**
     * Unlike the library, which registers a static callback that holds this provider through a
     * weak reference and also reacts to provider events, this stub registers this inner callback
     * for route events only, so the router keeps the provider reachable while the selector is not
     * empty.
     */
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshVisibility();
        }
    };
    private final MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();

    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (!mSelector.equals(selector)) {
            if (!mSelector.isEmpty()) {
                mRouter.removeCallback(mCallback);
            }
            if (!selector.isEmpty()) {
                mRouter.addCallback(selector, mCallback);
            }
            mSelector = selector;
            refreshVisibility();
            if (mButton != null) {
                mButton.setRouteSelector(selector);
            }
        }
    }

    public MediaRouteButton getMediaRouteButton() {
        return mButton;
    }

    public MediaRouteButton onCreateMediaRouteButton() {
        return new MediaRouteButton(getContext());
    }

    /**
     * Makes the button; as in the library, it gets this provider's selector and dialog factory.
     */
    @Override
    public View onCreateActionView() {
        mButton = onCreateMediaRouteButton();
        mButton.setRouteSelector(mSelector);
        mButton.setDialogFactory(mDialogFactory);
        mButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return mButton;
    }

    @Override
    public boolean onPerformDefaultAction() {
        return mButton != null && mButton.showDialog();
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return mRouter.isRouteAvailable(mSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }
}
