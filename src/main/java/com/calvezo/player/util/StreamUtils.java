/*
 * Guesses a stream's protocol from substrings of its URL, compared in lower case, and returns
 * UNKNOWN for a null or unmatched URL.
 */
package com.calvezo.player.util;

import com.calvezo.player.source.Stream;

import java.util.Locale;

public abstract class StreamUtils {
    public static Stream.StreamProtocol getStreamProtocolFromUrl(String url) {
        Stream.StreamProtocol streamProtocol = Stream.StreamProtocol.UNKNOWN;
        if (url != null && url.toLowerCase(Locale.US).contains(".m3u8")) {
            streamProtocol = Stream.StreamProtocol.HLS;
        } else if (url != null && url.toLowerCase(Locale.US).contains("rtsp://")) {
            streamProtocol = Stream.StreamProtocol.RTSP;
        } else if (url != null && (url.toLowerCase(Locale.US).contains("http://") || url.toLowerCase(Locale.US).contains("https://"))) {
            streamProtocol = Stream.StreamProtocol.HTTP;
        } else if (url != null && url.toLowerCase(Locale.US).contains("rtmp://")) {
            streamProtocol = Stream.StreamProtocol.RTMP;
        } else if (url != null && url.toLowerCase(Locale.US).contains("file://")) {
            streamProtocol = Stream.StreamProtocol.FILE;
        }

        return streamProtocol;
    }
}
