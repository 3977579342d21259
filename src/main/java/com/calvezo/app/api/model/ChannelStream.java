package com.calvezo.app.api.model;

/**
 * One quality of a live channel: its URL (null when the channel has none) and its watch timeout in
 * seconds (negative when the channel's own timeout applies).
 */
public class ChannelStream {
    private final String mUrl;
    private final long mWatchTimeout;

    public ChannelStream(String url, long watchTimeout) {
        mUrl = url;
        mWatchTimeout = watchTimeout;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getWatchTimeout() {
        return mWatchTimeout;
    }

    /**
     * Gives the bare URL, so this returns null when the channel has no stream.
     */
    @Override
    public String toString() {
        return mUrl;
    }
}
