package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Host part (Robolectric) of the live screen for tests and the start: the device is on Wi-Fi
 * (Robolectric's is on mobile data only), its player knows the backend stand-in's streams (as a
 * device's player would open them), a player's surface is made once it shows (Robolectric makes
 * none), frames are drawn so that scrolling animations (the drawer's) go on, and the main looper runs, with its clock, while the screen's background work finishes.
 */
public final class LiveScreen {

    /** Where the backend stand-in serves its streams and files. */
    private static final String BACKEND = "http://127.0.0.1:18080/";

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
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the player the media info of the stand-in's streams: an hour long, ready at once.
     * Robolectric resets it for each test.
     */
    public static void openStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                try {
                    // Robolectric keeps the address to itself.
                    Field address = DataSource.class.getDeclaredField("dataSource");
                    address.setAccessible(true);
                    return String.valueOf(address.get(source)).startsWith(BACKEND)
                            ? new ShadowMediaPlayer.MediaInfo(3600000, 0) : null;
                }
                catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Starts the live screen with the intent; its start-up delays (half a second) pass before
     * the server's answers are read, as on a device.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return controller;
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until the condition holds, making the
     * surfaces of the activity's players as they show.
     *
     * @throws IllegalStateException when it does not hold within the given seconds of real time
     */
    public static void idleUntil(Activity activity, String what, int seconds, Callable<Boolean> condition)
            throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        View decor = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("Waited " + seconds + " s in vain: " + what);
            }
            makeSurfaces(decor);
            // A frame: views that animate by scrolling (the drawer) move on when drawn.
            decor.draw(frame);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void makeSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown()) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            if (!sSurfaces.containsKey(holder)) {
                sSurfaces.put(holder, Boolean.TRUE);
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(holder);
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
