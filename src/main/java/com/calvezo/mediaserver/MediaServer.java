/*
 * Serves readable local files over HTTP to network renderers. serve() accepts only GET and HEAD on
 * paths of the form /p-<absolute path>, refuses files under the app's own data directory, and
 * passes the rest to serveFile. serveFile sends the whole file or the first byte range asked for.
 * The server binds to the given address with port 0, so the real port is known only once it has
 * started, and getAddress reports it for building URLs.
 */
package com.calvezo.mediaserver;

import android.content.Context;

import com.calvezo.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server that lets cast devices and DLNA renderers fetch local files: GET or HEAD
 * {@code /p-<absolute path>}, whole or a byte range. It listens on the given address, on a port
 * the system picks.
 */
public class MediaServer extends NanoHTTPD {

    private static final String TAG = MediaServer.class.getName();

    /**
     * The path prefix of a served file.
     */
    public static final String FILE_PREFIX = "/p-";

    private final InetAddress mAddress;

    private final Context mContext;

    public MediaServer(InetAddress address, Context context) {
        // Port 0 lets the system choose a free port, which getListeningPort reports once the
        // server has started.
        super(address.getHostAddress(), 0);
        mAddress = address;
        mContext = context;
    }

    /**
     * Canonical paths resolve '..' and symbolic links, so a path that reaches the data directory
     * indirectly still matches. The trailing separator keeps a sibling directory whose name merely
     * starts with the same text from matching. A path that cannot be resolved counts as private
     * and is not served.
     */
    private boolean isPrivate(File file) {
        try {
            String dataDir = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dataDir);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The "ip:port" the server listens on.
     */
    public String getAddress() {
        return mAddress.getHostAddress() + ":" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
        }
        String uri = session.getUri();
        // /p-/sdcard/Movies/a.mp4 maps to the file /sdcard/Movies/a.mp4; a URI without the prefix
        // is answered as not found.
        File file = uri.startsWith(FILE_PREFIX) ? new File(uri.substring(FILE_PREFIX.length())) : null;
        // Missing, unreadable and private files all get the same 404.
        if (file == null || !file.isFile() || !file.canRead() || isPrivate(file)) {
            Log.w(TAG, "Not found: " + uri);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            // The Range header is looked up by its lower-case name.
            return serveFile(file, session.getHeaders().get("range"));
        } catch (IOException e) {
            Log.e(TAG, "Cannot serve " + file, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read the file");
        }
    }

    /**
     * The file whole, or the part a "bytes=start-end", "bytes=start-" or "bytes=-suffix" range
     * asks for.
     */
    private Response serveFile(File file, String range) throws IOException {
        final long length = file.length();
        final String mimeType = getMimeTypeForFile(file.getName());
        long start = 0;
        // Without a range the whole file is served; for an empty file end is -1, and the length
        // sent is 0.
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length());
            // Only the first range of a list is served: bytes=0-99,200-299 serves bytes 0 to 99.
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma);
            }
            int dash = spec.indexOf('-');
            try {
                // With no dash, indexOf gives -1 and substring throws, and a non-number makes
                // parseLong throw; either way the range is ignored and the whole file is sent with
                // 200.
                String first = spec.substring(0, dash).trim();
                String last = spec.substring(dash + 1).trim();
                if (first.length() == 0) {
                    // Suffix form: bytes=-500 on a 2000-byte file serves 1500 to 1999; a suffix
                    // longer than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(last));
                } else {
                    start = Long.parseLong(first);
                    if (last.length() > 0) {
                        // An end past the file is cut to its last byte: bytes=100-5000 on 2000
                        // bytes serves 100 to 1999.
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                partial = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "Ignoring a malformed range: " + range);
            }
        }
        if (partial && (start >= length || start > end)) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        InputStream in = new FileInputStream(file);
        long skipped = 0;
        // skip may move fewer bytes than asked, so it repeats until the stream reaches start.
        while (skipped < start) {
            skipped += in.skip(start - skipped);
        }
        // The response reads exactly end - start + 1 bytes from the stream, so a range of 100 to
        // 1999 sends 1900 bytes.
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mimeType, in, end - start + 1);
        // Accept-Ranges tells clients that they may seek with range requests, even after a full
        // 200 reply.
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }
}
