/*
 * Runs DownloadService against a local HttpServer that serves 204800 bytes of the value 7. It
 * sends the first 64 KiB, then, on "/slow" paths, waits on a latch before sending the rest, and
 * answers "/missing" paths with 404. startDownload queues a pending DownloadInfo for a recording's
 * URL and file path, then creates and starts the service. Each test polls the scheduler's status
 * for that download: a full download must match the content byte for byte; a download removed
 * while it is held at the latch must lose both its partial file and its scheduler entry; a 404
 * must end failed.
 */
package com.calvezo.app.service.filedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.api.model.Dvr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.ExternalStorage;

/** In the bound-service mode: DownloadService fetches a recording's download_url to its file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 200 * 1024 = 204800 bytes, so the 64 KiB head and the 139264-byte remainder are sent as two
     * separate writes.
     */
    private static final byte[] CONTENT = new byte[200 * 1024];
    static {
        Arrays.fill(CONTENT, (byte) 7);
    }

    private HttpServer mServer;
    /**
     * Released once, either by the stop test after its removal or by tearDown, so a held "/slow"
     * handler does not sit out its full ten-second wait.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Holds the controller from the most recent startDownload; the stop test calls remove on its
     * service.
     */
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() throws IOException {
        ExternalStorage.mount();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The full length is declared up front, so a client that stops early has received
                // fewer bytes than promised.
                exchange.sendResponseHeaders(200, CONTENT.length);
                OutputStream out = exchange.getResponseBody();
                out.write(CONTENT, 0, 64 * 1024);
                // The head is flushed before any wait, so the client writes some bytes to the file
                // while a "/slow" response is still held.
                out.flush();
                // "/slow" holds the rest back until the test lets it go.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    try {
                        mRelease.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set; the remaining bytes are still written
                        // afterwards.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(CONTENT, 64 * 1024, CONTENT.length - 64 * 1024);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mRelease.countDown();
        mServer.stop(0);
    }

    /** Queues the recording's download as DownloadHelper.enqueue does, then starts the service. */
    private Dvr startDownload(int id, String path) {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
        Dvr dvr = new Dvr(id, 1, "News " + id, 1400000000L, "30 min", 3, null, url);
        // status() later finds this entry through dvr.getDownloadInfo().getId(), so the test
        // relies on that id matching the entry added here with the same URL and file path.
        DownloadScheduler.getInstance().addOrUpdateDownload(new DownloadInfo(url,
                dvr.getDownloadFilePath(), DownloadHelper.STATUS_PENDING));
        // Flags 0 and start id 1; the service starts processing the queued entry from here.
        mService = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        return dvr;
    }

    /**
     * Polls every 20 ms and throws an AssertionError naming what was awaited once ten seconds have
     * passed.
     */
    private static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private interface Condition {
        boolean met();
    }

    /**
     * A missing scheduler entry reads as STATUS_DOESNT_EXIST, so a removed download can be polled
     * without a null check at each call site.
     */
    private static int status(Dvr dvr) {
        DownloadInfo info = DownloadScheduler.getInstance().getDownloadInfo(dvr.getDownloadInfo().getId());
        return info == null ? DownloadHelper.STATUS_DOESNT_EXIST : info.getStatus();
    }

    @Test
    public void recordingDownloadsToItsFile() throws Exception {
        final Dvr dvr = startDownload(9101, "/rec_9101.mp4");

        waitFor("the download", new Condition() {
            public boolean met() {
                return status(dvr) == DownloadHelper.STATUS_SUCCESSFUL;
            }
        });

        File file = new File(dvr.getDownloadFilePath());
        assertTrue(dvr.getDownloadFilePath().endsWith(".mp4"));
        // The whole file must equal CONTENT, so both writes arrived in order with nothing lost or
        // added.
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertTrue(dvr.getDownloadInfo().isDownloaded());
    }

    @Test
    public void stoppedDownloadEndsStoppedAndLeavesNoFile() throws Exception {
        final Dvr dvr = startDownload(9102, "/slow/rec_9102.mp4");
        final File file = new File(dvr.getDownloadFilePath());
        waitFor("the download to run", new Condition() {
            public boolean met() {
                // Waiting for running status and a non-empty file makes sure the removal lands
                // mid-transfer, while the server is held at the latch.
                return status(dvr) == DownloadHelper.STATUS_RUNNING && file.length() > 0;
            }
        });

        // remove returns 1 for the one download it removed.
        assertEquals(1, mService.get().remove(dvr.getDownloadInfo().getId()));
        // Lets the server finish sending only after the removal, so the remaining bytes go to a
        // download that has already been cancelled.
        mRelease.countDown();

        waitFor("the partial file to go", new Condition() {
            public boolean met() {
                return !file.exists();
            }
        });
        assertNull(DownloadScheduler.getInstance().getDownloadInfo(dvr.getDownloadInfo().getId()));
        assertFalse(dvr.getDownloadInfo().isDownloaded());
        // A stopped download counts neither as downloaded nor as broken.
        assertFalse(dvr.getDownloadInfo().isDownloadBroken());
    }

    @Test
    public void failedDownloadEndsFailed() throws Exception {
        final Dvr dvr = startDownload(9103, "/missing.mp4");
        waitFor("the failure", new Condition() {
            public boolean met() {
                return status(dvr) == DownloadHelper.STATUS_FAILED;
            }
        });
        assertFalse(dvr.getDownloadInfo().isDownloaded());
    }
}
