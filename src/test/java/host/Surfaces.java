package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window's part of a SurfaceView: a device creates the surface once the view is shown and
 * tells the holder's callbacks; Robolectric's holder never does, so the host tells them here.
 */
public final class Surfaces {

    private Surfaces() {
    }

    public static void create(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
