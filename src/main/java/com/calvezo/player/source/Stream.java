package com.calvezo.player.source;

import android.text.TextUtils;

import java.util.Locale;

public interface Stream {

    /**
     * Getter return url for playback.
     *
     * @return video url
     */
    String getUrl();

    /**
     * Stream may have name to distinct from another streams.
     * If stream does not have name just return empty string.
     *
     * @return stream name or empty string
     */
    String getName();

    /**
     * Quality of this stream; {@code StreamQuality.UNKNOWN} for streams
     * without quality options.
     *
     * @return stream quality
     */
    StreamQuality getQuality();

    /**
     * @return true if live broadcasting
     */
    boolean isLive();

    /**
     * Some streams may support rewind.
     *
     * @return will be true in case if stream can be used to rewind
     */
    boolean isRewindSupported();

    /**
     * Time to watch this stream.
     *
     * @return time to watch stream or Long.MIN_VALUE if stream does not have limitation
     */
    long getWatchTimeout();

    /**
     * Stream may belong on quality:
     *  1. HIGH: high quality;
     *  2. LOW: low quality;
     *  3. UNKNOWN: others or unknown quality.
     */
    public enum StreamQuality {
        LOW, HIGH, UNKNOWN;

        public static StreamQuality create(String value) {
            StreamQuality result;
            try {
                // Matching ignores case, e.g. "high" gives HIGH. A null value throws inside the
                // try, and any unmatched name gives UNKNOWN.
                result = StreamQuality.valueOf(value.toUpperCase(Locale.US));
            } catch (Exception e) {
                result = StreamQuality.UNKNOWN;
            }
            return result;
        }
    }

    public enum StreamProtocol {
        HLS, RTSP, RTMP, HTTP, FILE, UNKNOWN;
    }


    /**
     * When use Builder.build() it results with an instance of
     * this class or not builds stream at all if parameters are invalid.
     *
     */
    public static class PlayerStream implements Stream {

        /**
         * A stream counts as rewindable when this query fragment appears anywhere in its URL.
         */
        private static final String FILTER_FLAG_REWIND_SUPPORT = "&sm=t";

        private String mUrl;
        private String mName;
        private StreamQuality mQuality;

        private boolean mLive;
        private long mWatchTimeout;

        public PlayerStream(String url) {
            // Rejects both null and "" so getUrl, equals and hashCode can use mUrl without null
            // checks.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("Stream url null or empty!");
            }
            mName = "";
            mUrl = url;

            mLive = false;
            // Long.MIN_VALUE is the marker for "no watch-time limit", as documented on
            // getWatchTimeout.
            mWatchTimeout = Long.MIN_VALUE;
        }

        @Override
        public StreamQuality getQuality() {
            // Null unless the builder set a quality. Null is not UNKNOWN, so DataSourceBuilder
            // treats such a stream as a quality stream.
            return mQuality;
        }

        private void setQuality(StreamQuality quality) {
            mQuality = quality;
        }

        @Override
        public boolean isLive() {
           return mLive;
        }

        private void setLive(boolean live) {
            mLive = live;
        }

        @Override
        public boolean isRewindSupported() {
            return mUrl.contains(FILTER_FLAG_REWIND_SUPPORT);
        }

        @Override
        public long getWatchTimeout() {
            return mWatchTimeout;
        }

        private void setWatchTimeout(long timeout) {
            mWatchTimeout = timeout;
        }

        public void setName(String name) {
            mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getUrl() {
            return mUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality needs the exact same class and the same URL, so streams differing only in
            // name, quality or live flag are equal. DataSourceBuilder relies on this to reject
            // duplicates.
            if (o == null || getClass() != o.getClass()) return false;

            Stream stream = (Stream) o;
            return (mUrl.equals(stream.getUrl()));
        }

        @Override
        public int hashCode() {
            // Uses only the URL, matching equals.
            return mUrl.hashCode();
        }

        @Override
        public String toString() {
            return mUrl;
        }

    }

    /**
     * Builds player stream instance and returns it.
     */
    static class Builder {

        /**
         * build() returns this same instance, so later setter calls still change the built stream.
         */
        private final PlayerStream mStream;

        protected Builder(String url) {
            mStream = new PlayerStream(url);
        }

        public Builder setQuality(StreamQuality quality) {
            mStream.setQuality(quality); return this;
        }

        public Builder setLive(boolean live) {
            mStream.setLive(live); return this;
        }

        public Builder setWatchTimeout(long timeout) {
            mStream.setWatchTimeout(timeout); return this;
        }

        public Stream build() {
            return mStream;
        }

    }

}
