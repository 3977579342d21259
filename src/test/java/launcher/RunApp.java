package launcher;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.espian.showcaseview.view.ShowcaseView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: runs the app under Robolectric as its host, on a tablet in landscape on Wi-Fi.
 * Starts the backend stand-in, then the Application, the DLNA renderer stand-in with the app's
 * UPnP service (printing what it found) and the app's VodService for the on-demand screens, then
 * the manifest's launcher activity (the live screen), and waits until the channel list has loaded
 * and the default channel plays; closes the drawer and the coach marks a first start shows, as a
 * user would; prints the view tree of the screen and of the player's controls and, with
 * -Dscreenshot=FILE, writes them as a PNG. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class RunApp {

    /**
     * Runs before Robolectric creates the Application for the test, so the backend is up for the
     * app's first requests.
     */
    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started application " + app.getClass().getName()
                + " (package " + app.getPackageName() + ")");
        // DLNA and the VodService are bound before the launcher activity starts, so the
        // bindService calls it makes find their binders.
        renderer.StandInRenderer renderer = host.StandInDlna.start(app);
        host.VodServiceBinding.bind(app);
        System.out.println("DLNA renderer stand-in at " + renderer.getDescriptorUrl() + ", found by the app: "
                + com.calvezo.upnp.controller.main.Dlna.getInstance().getUpnpServiceController()
                        .getServiceConnector().getDeviceList());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The network state and streams are set up before the activity starts, because the live
        // screen reads them as it comes up.
        host.LiveScreen.setWifi(true);
        host.LiveScreen.openStreams();
        final MainActivity activity = host.LiveScreen.start(launch).get();
        // The channel list loads in the background; then the default channel plays.
        host.LiveScreen.idleUntil(activity, "the channel list and the default channel", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getChannelHelper().isChannelListLoaded() && activity.getVideoHelper().isPlaying();
            }
        });
        // On a first start the drawer opens; the user closes it, and the cast button comes; the
        // user taps away each coach mark. The channel logos load in the background meanwhile.
        host.LiveScreen.idleUntil(activity, "the drawer", 10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isDrawerOpen();
            }
        });
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        // Keeps idling for at least 2 seconds after the drawer is closed, so that channel logos
        // loading in the background can arrive.
        final long artEnd = System.currentTimeMillis() + 2000;
        host.LiveScreen.idleUntil(activity, "the drawer to close and the art", 10, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check taps at most one coach mark. The next check finds the next one, so
                // the wait ends only once none is shown, the drawer is closed and the 2 seconds
                // have passed.
                View showcase = find(activity.getWindow().getDecorView(), ShowcaseView.class);
                if (showcase != null) {
                    showcase.performClick();
                }
                return !activity.isDrawerOpen() && showcase == null && System.currentTimeMillis() > artEnd;
            }
        });
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + activity.getClass().getName() + " (title \"" + activity.getTitle() + "\")");
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        // The player's controls are a panel window over the player.
        List<View> panels = new ArrayList<View>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            // Only window roots other than the activity's decor that carry window layout params
            // count as panels, such as the player's controls.
            if (root != decor && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                System.out.println("Window " + name);
                print(root, "");
                panels.add(root);
            }
        }
        String file = System.getProperty("screenshot");
        // A decor with no size has not been laid out, and then no file is written even when the
        // screenshot property is given.
        if (file != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            for (View panel : panels) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
                canvas.save();
                // Each panel is drawn at its window's x and y offset from the decor's top-left
                // corner.
                canvas.translate(params.x, params.y);
                panel.draw(canvas);
                canvas.restore();
            }
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Wrote " + file);
        }
    }

    /**
     * Searches depth first and returns the first instance that isShown, meaning it and all its
     * ancestors are visible and attached. Returns null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints one line per view, with children indented two more spaces, e.g. "
     * android.widget.TextView id/title 200x40 "Live"".
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            }
            catch (Exception e) {
                // getResourceEntryName throws for ids that are not in the resources, such as
                // generated ones, so the raw id is printed in hex instead.
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
