/*
 * Exercises the ShowcaseManager singleton, first on a bare activity with two target views and then
 * on MainActivity started through LiveScreen against BackendServer. The shown ShowcaseView is
 * found among the decor view's direct children. Clicking it lets the manager hide that hint and
 * bring up the next queued one. Both tests clear the singleton's static instance first, because
 * hints left showing or marked as seen by other tests would change what appears.
 */
package com.calvezo.showcaseview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.LiveCase;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.upnp.MediaRouteActionProviderExt;
import com.calvezo.app.upnp.OutputDeviceManager;
import com.espian.showcaseview.view.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import backend.BackendServer;
import host.LiveScreen;
import host.StandInDlna;

/** Coach marks show one at a time, once per id, and hide on a click. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseManagerTest {

    /**
     * Scans only the decor view's immediate children and returns the first visible ShowcaseView,
     * or null when none is visible. A hint that is still attached but hidden is skipped.
     */
    private static ShowcaseView shownShowcase(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof ShowcaseView && child.getVisibility() == View.VISIBLE) {
                return (ShowcaseView) child;
            }
        }
        return null;
    }

    @Test
    public void showsEachHintOnceAndOneAtATime() {
        // A fresh process: earlier screens' tests leave a hint showing in the singleton.
        ReflectionHelpers.setStaticField(ShowcaseManager.class, "mInstance", null);
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist before views are added.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        View drawerButton = new View(activity);
        View castButton = new View(activity);
        layout.addView(drawerButton);
        layout.addView(castButton);
        activity.setContentView(layout);
        ShowcaseManager manager = ShowcaseManager.getInstance();

        // Both hints share one text, so only the ids 101 and 102 tell them apart. The second call
        // arrives while the first hint is shown, and the assertions below show that it waits.
        manager.show(101, drawerButton, activity, ShowcaseManager.EMPTY_STRING_ID, R.string.chromecast_showcase);
        manager.show(102, castButton, activity, ShowcaseManager.EMPTY_STRING_ID, R.string.chromecast_showcase);
        assertTrue(manager.isShowing(101));
        assertFalse(manager.isShowing(102));

        // Clicking the visible hint dismisses 101 and lets the waiting 102 appear.
        shownShowcase(activity).performClick();
        assertFalse(manager.isShowing(101));
        assertTrue(manager.isShowing(102));
        shownShowcase(activity).performClick();
        assertFalse(manager.isShowing(102));
        // Once both hints have been dismissed, no visible ShowcaseView remains under the decor
        // view.
        assertEquals(null, shownShowcase(activity));

        // a hint already seen is not shown again
        manager.show(101, drawerButton, activity, ShowcaseManager.EMPTY_STRING_ID, R.string.chromecast_showcase);
        // Id 101 was shown and dismissed once already, so the manager neither shows nor queues it
        // again.
        assertFalse(manager.isShowing(101));
        assertEquals(null, shownShowcase(activity));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void actionBarCastButtonShowsItsHint() throws Exception {
        BackendServer.start();
        ReflectionHelpers.setStaticField(ShowcaseManager.class, "mInstance", null);
        LiveCase.freshProcess();
        try {
            ActivityController<MainActivity> controller = LiveScreen.start(new Intent(Intent.ACTION_MAIN));
            final MainActivity activity = controller.get();
            // Idles the activity until the manager reports the media route button's hint as
            // showing. It gives up after the limit of 20 that LiveScreen.idleUntil applies.
            LiveScreen.idleUntil(activity, "the cast button's hint", 20, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShowcaseManager.getInstance().isShowing(OutputDeviceManager.MEDIA_ROUTER_BUTTON_SHOWCASE_ID);
                }
            });
            // The action provider of the output menu item holds the button that the hint must
            // ring.
            MediaRouteActionProviderExt provider = (MediaRouteActionProviderExt) MenuItemCompat.getActionProvider(
                    shadowOf(activity).getOptionsMenu().findItem(R.id.menu_choose_output));
            // The hint rings the action bar's cast button and tells what it does.
            ShowcaseView hint = shownShowcase(activity);
            // The private mTarget and mTextView fields of ShowcaseView are read by reflection, so
            // the test can compare the exact target object and the text that is shown.
            assertSame(provider.getMediaRouteButton(), ReflectionHelpers.getField(hint, "mTarget"));
            assertEquals(activity.getString(R.string.chromecast_showcase),
                    ((TextView) ReflectionHelpers.getField(hint, "mTextView")).getText().toString());
            // The finally block stops StandInDlna even when an assertion above fails.
            controller.pause().stop().destroy();
        } finally {
            StandInDlna.stop();
        }
    }
}
