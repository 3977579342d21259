/*
 * Media route action provider whose button gets the extended dialog factory and carries a showcase
 * hint. The hint shows while the provider is visible and hides when it turns invisible or the
 * button is clicked. Sticky action-bar visibility events from the default EventBus switch the hint
 * on or off and re-run the visibility check. pause stops listening and turns the hint off. resume
 * listens again, and the sticky re-registration replays the last visibility event, if one was
 * posted, which sets the flag again.
 */
package com.calvezo.app.upnp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.espian.showcaseview.view.ShowcaseOptions;
import com.calvezo.app.R;
import com.calvezo.app.events.ActionBarVisibilityEvent;
import com.calvezo.showcaseview.ShowcaseManager;

import de.greenrobot.event.EventBus;

public class MediaRouteActionProviderExt extends MediaRouteActionProvider implements ActionBarVisibilityEvent.Listener {
    private boolean mShowcaseEnabled = true;

    /**
     * Registers as sticky at once, so the last posted action-bar visibility event, if any, sets
     * the showcase flag during construction.
     */
    public MediaRouteActionProviderExt(Context context) {
        super(context);
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Clears the flag before unregistering, so a later refresh no longer touches the showcase
     * until an event turns it back on.
     */
    public void pause() {
        mShowcaseEnabled = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The registration check stops a second call from registering twice. The flag is restored only
     * by a replayed or new event.
     */
    public void resume() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    public boolean isShowcaseEnabled() {
        return mShowcaseEnabled;
    }

    @Override
    public void onEvent(ActionBarVisibilityEvent theEvent) {
        setShowcaseEnabled(theEvent.isVisible());
    }

    public void setShowcaseEnabled(boolean showcaseEnabled) {
        mShowcaseEnabled = showcaseEnabled;
        refreshVisibility();
    }

    /**
     * The base class refreshes the visibility first. Only then is the hint synced to that state,
     * and only while the flag is set.
     */
    @Override
    public void refreshVisibility() {
        super.refreshVisibility();
        if (isShowcaseEnabled()) {
            if (isVisible()) {
                showMediaRouteButtonShowcase();
            } else {
                hideMediaRouteButtonShowcase();
            }
        }
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        final MediaRouteButton lMediaRouteButton = new MediaRouteButtonStyled(getContext());
        // A click on the button hides the hint, so it does not stay over the route dialog.
        lMediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMediaRouteButtonShowcase();
            }
        });
        return lMediaRouteButton;
    }

    @Override
    public View onCreateActionView() {
        // The base class creates the button here, so the hint can attach to it only after this
        // call.
        final View lActionView = super.onCreateActionView();
        if (isVisible()) {
            showMediaRouteButtonShowcase();
        }
        return lActionView;
    }

    private void showMediaRouteButtonShowcase() {
        // show a showcase for the media route button; the action bar hands a themed wrapper of the activity
        Context lContext = getContext();
        // Unwraps the context chain (the action bar may pass a themed wrapper) until it reaches an
        // Activity or a context that is not a wrapper.
        while (lContext instanceof ContextWrapper && !(lContext instanceof Activity)) {
            lContext = ((ContextWrapper) lContext).getBaseContext();
        }
        // Skips when no button has been created yet or no Activity was found in the chain, since
        // the showcase is anchored to both.
        if (null != getMediaRouteButton() && lContext instanceof Activity) {
            final ShowcaseOptions lShowcaseOptions = new ShowcaseOptions.Builder()
                    .setShowcaseId(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID)
                    .setFadeInDuration(2000)
                    .setFadeOutDuration(2000)
                    .setScale(0.5f)
                    .create();
            // Uses the same shared id that the hide call uses, so hide removes exactly this hint.
            ShowcaseManager.getInstance().show(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID, getMediaRouteButton(), (Activity) lContext, -1, R.string.chromecast_showcase, lShowcaseOptions);
        }
    }

    private void hideMediaRouteButtonShowcase() {
        ShowcaseManager.getInstance().hide(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
    }
}
