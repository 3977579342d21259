/*
 * Starts a MediaServer on the device's local IP address and retries when start fails with an
 * IOException. A server that is still alive is kept, a dead one is stopped and replaced, and
 * stopMediaServer releases it.
 */
package com.calvezo.app.util;

import android.content.Context;
import android.util.Log;

import com.calvezo.mediaserver.MediaServer;
import com.calvezo.upnp.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;

public class MediaServerHelper {

    private static final String TAG = MediaServerHelper.class.getName();
    private MediaServer mMediaServer = null;
    private Context mContext = null;

    public MediaServerHelper(final Context context) {
        mContext = context;
    }

    public void stopMediaServer() {
        if (mMediaServer != null) {
            mMediaServer.stop();
            mMediaServer = null;
        }
    }
    /**
     * With no local IP address, only an error is logged and no server is created.
     */
    public void startMediaServer(){
        InetAddress inetAddress = NetworkUtils.getLocalIpAddress(mContext);
        if (inetAddress != null) {
            if (mMediaServer != null) {
                // A running server is reused, so repeated calls are harmless.
                if (mMediaServer.isAlive()) {
                    return;
                } else {
                    stopMediaServer();
                }
            }
            int retryCount = 0;
            final int maxRetries = 5;
            // retryCount runs from 0 to 5, so there are at most six start attempts; after the last
            // failure the loop exits with no further action.
            while (retryCount <= maxRetries) {
                // Each attempt builds a new MediaServer instead of restarting the one that failed.
                mMediaServer = new MediaServer(inetAddress, mContext);
                try {
                    mMediaServer.start();
                    return;
                } catch (IOException ignored) {
                    String msg;
                    if (retryCount <= maxRetries) {
                        ++retryCount;
                        msg = new StringBuilder().
                                append("Starting media server failed. Chosen port may be busy. ").
                                append("Trying a different one...").
                                append(" Attempt #").
                                append(retryCount).
                                append(" of 5").
                                toString();
                    } else {
                        msg = new StringBuilder().
                                append("Starting media server failed. Chosen port may be busy.").
                                append(" Aborting operation...").
                                toString();
                    }
                    Log.d(TAG, msg);
                }
            }
        } else {
            Log.e(TAG, "Media server launch failed. Cannot obtain IP address of device");
        }
    }

    /**
     * Null before any start and after stop. After a start whose attempts all failed, it is the
     * last instance built.
     */
    public MediaServer getMediaServer() {
        return mMediaServer;
    }
}
