/*
 * Models one playable VOD stream read from JSON and exposes it through the player's Stream
 * interface, always as non-live and without rewind. A class-wide quality preference is shared by
 * every instance through static methods. setDefaultStreamQuality only fills it while it is unset,
 * setCurrentStreamQuality always overwrites it, and getCurrentStreamQuality falls back to LOW.
 */
package com.calvezo.app.api.model.vod;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvezo.app.Config;

public class Stream implements com.calvezo.player.source.Stream {

    private final String mUrl;

    /**
     * Static, so one value is shared by all streams and all callers; it stays null until one of
     * the setters runs.
     */
    private static StreamQuality sDefaultStreamQuality;

    private final StreamQuality mQuality;

    @JsonProperty("watch-timeout")
    private long mWatchTimeout = Long.MIN_VALUE;

    @JsonProperty("is_free")
    private boolean mFree;

    private String mName;

    @JsonCreator
    public Stream(@JsonProperty("url") String url, @JsonProperty("quality") String quality) {
        // When Config.Demand.USE_TEST_VIDEO_STUB is set, the URL comes from
        // Config.Demand.TEST_VIDEO_STUB_URL and the JSON url is ignored.
        if (Config.Demand.USE_TEST_VIDEO_STUB) {
            mUrl = Config.Demand.TEST_VIDEO_STUB_URL;
        } else {
            mUrl = url;
        }
        mQuality = StreamQuality.create(quality);
    }

    public static void setDefaultStreamQuality(boolean defaultStreamQuality) {
        // Only the first call takes effect. Any later call keeps the value already set, including
        // one set by setCurrentStreamQuality.
        if (sDefaultStreamQuality == null) {
            setCurrentStreamQuality(defaultStreamQuality);
        }
    }

    public static void setCurrentStreamQuality(StreamQuality quality) {
        sDefaultStreamQuality = quality;
    }

    public static void setCurrentStreamQuality(boolean highQuality) {
        setCurrentStreamQuality(highQuality ? StreamQuality.HIGH : StreamQuality.LOW);
    }

    public static StreamQuality getCurrentStreamQuality() {
        return sDefaultStreamQuality != null ? sDefaultStreamQuality : StreamQuality.LOW;
    }

    @Override
    @JsonIgnore
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public StreamQuality getQuality() {
        return mQuality;
    }

    @JsonIgnore
    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    @JsonIgnore
    public boolean isRewindSupported() {
        return false;
    }

    @Override
    @JsonProperty("watch-timeout")
    public long getWatchTimeout() {
        return mWatchTimeout;
    }

    @JsonProperty("is_free")
    public boolean isFree() {
        return mFree;
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
