/*
 * Checks that each pick in the share chooser goes through ShareMenu's handling rather than the
 * chooser model's own start. Two targets are registered for plain-text sends; after ShareMenu
 * receives the data, every activity the model lists is chosen in turn, and the test checks what
 * was started: an intent carrying the link for one target, nothing and a toast for the other.
 */
package android.support.v7.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.menu.ShareMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the app goes through the share menu's filter: a target that takes links gets the
 * link, a vetoed target gets nothing started. (In appcompat's package to reach its chooser model,
 * which the share action provider shows.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuTest {

    /**
     * Builds a resolvable target whose component is the package plus .ShareActivity, the name the
     * test later expects on the started intent.
     */
    private static ResolveInfo target(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void shareFilterGivesTheLinkOrVetoesTheTarget() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Both targets answer the same plain-text send intent, so both appear in the chooser.
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("com.facebook.katana"));
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target("com.sharpcast.sugarsync"));

        ShareMenu shareMenu = new ShareMenu(activity.getMenuInflater(), new MenuBuilder(activity));
        shareMenu.setData(new Share(true, "CalveZoTV", "Watch TV", "http://calvezo.example/app"));

        ActivityChooserModel model = ActivityChooserModel.get(activity, null);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        for (int i = 0; i < model.getActivityCount(); i++) {
            String packageName = model.getActivity(i).activityInfo.packageName;
            // chooseActivity returns null when the choose listener handles the pick itself, so
            // every pick must be intercepted.
            assertNull(model.chooseActivity(i));
            Intent started = shadow.getNextStartedActivity();
            if (packageName.equals("com.facebook.katana")) {
                assertEquals(new ComponentName(packageName, packageName + ".ShareActivity"), started.getComponent());
                assertEquals("http://calvezo.example/app", started.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                // A vetoed target leaves no started activity, only a toast with the share_disabled
                // text.
                assertNull(started);
                assertEquals(activity.getString(R.string.share_disabled), ShadowToast.getTextOfLatestToast());
            }
        }
        // Checked after the loop so that an empty model, which would skip every assertion above,
        // still fails.
        assertEquals(2, model.getActivityCount());
    }
}
