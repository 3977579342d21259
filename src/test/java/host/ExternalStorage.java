package host;

import android.os.Environment;

import com.calvezo.app.service.filedownloader.DownloadInfo;
import com.calvezo.app.service.filedownloader.DownloadScheduler;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Mounts one external storage folder for the whole test run. The app keeps its database paths on
 * external storage in static fields, fixed when their classes load, so every test must see the
 * same folder (Robolectric would give each test a new one). Robolectric's DownloadManager starts
 * its ids again in each test, so the download records left by earlier tests are dropped.
 */
public final class ExternalStorage {
    private static final String PROPERTY = "calvezo.test.external.storage";

    private ExternalStorage() {
    }

    public static File mount() {
        // A system property is shared by the whole JVM, so every test finds the folder that the
        // first one made.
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
        // The state is set to mounted before the paths, so the app sees a usable storage at the
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.toPath());
        // Records are deleted one by one before the test can add any, since their ids would clash
        // with the new ones.
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        for (DownloadInfo info : scheduler.getDownloadInfoList(false)) {
            scheduler.deleteDownload(info.getId());
        }
        return folder;
    }
}
