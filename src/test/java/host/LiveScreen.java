package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Host part (Robolectric) of the live screen for tests and the start: the device is on Wi-Fi
 * (Robolectric's is on mobile data only) and has a web browser; its player knows the backend
 * stand-in's streams (as a device's player would open them); a player's surface is made once it
 * shows (Robolectric makes none); frames are drawn so that scrolling animations (the drawer's) go
 * on; and the main looper runs, with its clock, while the screen's background work finishes.
 */
public final class LiveScreen {

    /** Where the backend stand-in serves its streams and files. */
    private static final String BACKEND = "http://127.0.0.1:18080/";

    /**
     * This is volatile because the player's info provider reads it, possibly on another thread
     * than the one calling breakStreams.
     */
    private static volatile boolean sBroken;

    /** The surfaces made so far. */
    private static final Map<SurfaceHolder, Boolean> sSurfaces = new WeakHashMap<SurfaceHolder, Boolean>();

    private LiveScreen() {
    }

    /**
     * Connects the device to Wi-Fi, or takes it off, and broadcasts the change as the system does.
     */
    public static void setWifi(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is Wi-Fi with subtype 0 and marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Taken off, the device has no active network at all.
        shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers of the broadcast before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a web browser on the device (Robolectric's has none), for the links the app opens.
     */
    public static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
    }

    /**
     * Gives the player the media info of the stand-in's streams: an hour long, ready at once.
     * Robolectric resets it for each test.
     */
    public static void openStreams() {
        // Each opening starts with working streams, so a break set by an earlier test does not
        // carry over.
        sBroken = false;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // Robolectric keeps the address to itself.
                    Field address = DataSource.class.getDeclaredField("dataSource");
                    address.setAccessible(true);
                    if (!String.valueOf(address.get(source)).startsWith(BACKEND)) {
                        return null;
                    }
                    // The stream is 3600000 ms, an hour long, with no preparation delay.
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
                    if (sBroken) {
                        // At 1000 ms of playback the player reports MEDIA_ERROR_UNKNOWN with the
                        // extra MEDIA_ERROR_IO.
                        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                    return info;
                }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Starts the live screen with the intent; its start-up delays (half a second) pass before
     * its background work (the server's answers) runs, as on a device with a real network.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        // Background tasks are held while the screen sets up and its clock runs, so the answers
        // come after the start-up delays.
        final List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // One second of looper clock covers the half-second start-up delays.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        finally {
            // The override is removed even when setup throws, so later tasks run as usual.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held tasks go to the real pool in the order they were submitted.
        for (Runnable command : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
        }
        return controller;
    }

    /**
     * From now on the streams the player opens break off a second in, as a broken channel's do.
     */
    public static void breakStreams() {
        sBroken = true;
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until the condition holds, making the
     * surfaces of the activity's players as they show.
     *
     * @throws IllegalStateException when it does not hold within the given seconds of real time
     */
    public static void idleUntil(Activity activity, String what, int seconds, Callable<Boolean> condition)
            throws Exception {
        // The deadline is in real time, not the looper's clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        View decor = activity.getWindow().getDecorView();
        // The bitmap is at least 1×1, because createBitmap rejects a zero size, and the decor may
        // not be laid out yet.
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        // Runs what is due, so a condition already met returns without a frame.
        idleFor(0);
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Waited " + seconds + " s in vain: " + what);
            }
            makeSurfaces(decor);
            // A frame: views that animate by scrolling (the drawer) move on when drawn.
            decor.draw(frame);
            // Real time for worker threads, such as the held tasks, to get on.
            Thread.sleep(20);
            idleFor(50);
        }
    }

    /**
     * Runs the main looper for the given milliseconds of its clock (0: what is due now).
     */
    public static void idleFor(long millis) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        }
        catch (IllegalStateException e) {
            // Robolectric hands two ordered broadcasts sent from a worker thread (the widget's
            // updates) one pending result, and its second finish throws after the receiver has
            // run; a device's broadcast queue has no such fault. What is left runs on.
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
            // The retry runs the whole span again from where the clock stopped.
            idleFor(millis);
        }
    }

    private static void makeSurfaces(View view) {
        // Only surface views that show get a surface. Hidden ones are made in a later round, once
        // they show.
        if (view instanceof SurfaceView && view.isShown()) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // Callbacks see surfaceCreated once per holder, as on a device.
            if (!sSurfaces.containsKey(holder)) {
                sSurfaces.put(holder, Boolean.TRUE);
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
                    // The surface takes format 0 and the view's own size.
                    callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
                }
            }
        }
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
