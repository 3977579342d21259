package host;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Mounts one external storage folder for the whole test run. The app keeps its database paths on
 * external storage in static fields, fixed when their classes load, so every test must see the
 * same folder (Robolectric would give each test a new one).
 */
public final class ExternalStorage {
    private static final String PROPERTY = "calvezo.test.external.storage";

    private ExternalStorage() {
    }

    public static File mount() {
        String path = System.getProperty(PROPERTY);
        if (path == null) {
            try {
                path = Files.createTempDirectory("calvezo-storage").toString();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(PROPERTY, path);
        }
        File folder = new File(path);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
        return folder;
    }
}
