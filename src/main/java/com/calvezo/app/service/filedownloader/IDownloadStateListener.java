package com.calvezo.app.service.filedownloader;

/**
 * Told by DownloadScheduler when a download ends: successful, failed or removed. It may be called
 * on any thread, so a listener that touches views moves the work to the UI thread itself.
 */
public interface IDownloadStateListener {
    /**
     * info carries the final status; check it to tell the three outcomes apart.
     */
    void downloadStateChanged(DownloadInfo info);
}
