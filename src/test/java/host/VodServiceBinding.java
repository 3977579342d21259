package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.calvezo.app.api.VodService;

import org.robolectric.Robolectric;

/**
 * The host's part for the VodService the manifest declares, which the VOD screens' SpiceManagers
 * bind: Robolectric, unlike Android, binds no service by itself, so the host makes a real
 * VodService (Robolectric runs its onCreate) and hands its binder to every bindService for it,
 * from any caller, as Android hands the one running service's binder to each.
 */
public final class VodServiceBinding {

    private VodServiceBinding() {
    }

    /**
     * Each call builds a new VodService and replaces the binder registered for the intent. Screens
     * started afterwards get that binder.
     */
    public static void bind(Application app) {
        Intent intent = new Intent(app, VodService.class);
        VodService service = Robolectric.buildService(VodService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, VodService.class), service.onBind(intent));
    }
}
