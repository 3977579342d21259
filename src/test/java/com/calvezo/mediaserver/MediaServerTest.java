/*
 * Starts the media server through MediaServerHelper before each test and stops it after, then
 * fetches a ten-byte temporary file over HTTP. URLs take the form address + "/p-" + absolute path.
 * The tests check a full GET, closed and open byte ranges and HEAD headers. They also check 404
 * for a missing file or a directory and 416 for a range starting at the file length. The helper
 * owns the server, and the test only reads its address and liveness.
 */
package com.calvezo.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.util.MediaServerHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local files served (MediaServerHelper, MediaServer) to renderers as http://ip:port/p-<path>, whole or by byte range. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MediaServerHelper mHelper;
    private MediaServer mServer;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        // The space in the file name forces URL escaping, which open() handles.
        mFile = mFolder.newFile("recording 1.mp4");
        FileOutputStream out = new FileOutputStream(mFile);
        // Ten known ASCII digits make ranges easy to check: bytes 2-5 read "2345".
        out.write("0123456789".getBytes("US-ASCII"));
        out.close();
        // As MediaPlayerDlna serves a local file; jUPnP's interface setting keeps it on loopback.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        mHelper = new MediaServerHelper(RuntimeEnvironment.getApplication());
        mHelper.startMediaServer();
        mServer = mHelper.getMediaServer();
        // The loopback interface setting confines the server, so its address must begin with
        // 127.0.0.1.
        assertTrue(mServer.getAddress().startsWith("127.0.0.1:"));
    }

    @After
    public void tearDown() {
        mHelper.stopMediaServer();
        // stopMediaServer is expected to have stopped the server before it returns.
        assertFalse(mServer.isAlive());
    }

    @Test
    public void servesFileWholeAndByRangeAndHead() throws Exception {
        HttpURLConnection whole = open("GET", mFile.getAbsolutePath(), null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertEquals("0123456789", read(whole));

        HttpURLConnection range = open("GET", mFile.getAbsolutePath(), "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        // The Content-Range end is inclusive: 2-5 is four bytes of a total of 10.
        assertEquals("bytes 2-5/10", range.getHeaderField("Content-Range"));
        assertEquals("2345", read(range));

        HttpURLConnection tail = open("GET", mFile.getAbsolutePath(), "bytes=7-");
        // An open-ended range runs to the last byte, so from offset 7 it yields "789".
        assertEquals("789", read(tail));

        HttpURLConnection head = open("HEAD", mFile.getAbsolutePath(), null);
        assertEquals(200, head.getResponseCode());
        assertEquals("10", head.getHeaderField("Content-Length"));
        assertEquals("bytes", head.getHeaderField("Accept-Ranges"));
    }

    @Test
    public void refusesMissingPathAndRangePastTheEnd() throws Exception {
        assertEquals(404, open("GET", mFile.getAbsolutePath() + ".missing", null).getResponseCode());
        assertEquals(404, open("GET", mFolder.getRoot().getAbsolutePath(), null).getResponseCode());
        // Offset 10 is one past the last byte (indices 0 to 9), so the range cannot be satisfied.
        assertEquals(416, open("GET", mFile.getAbsolutePath(), "bytes=10-").getResponseCode());
    }

    private HttpURLConnection open(String method, String path, String range) throws Exception {
        // Only spaces are percent-encoded; every other character of the temporary path goes into
        // the URL unchanged.
        URL url = new URL("http://" + mServer.getAddress() + "/p-" + path.replace(" ", "%20"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Nothing is sent until a response is asked for, so the Range header can still be added
        // after this.
        connection.setRequestMethod(method);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // The loop stops when read returns -1 at end of stream; the bytes are decoded as ASCII,
        // matching how the file was written.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("US-ASCII");
    }
}
