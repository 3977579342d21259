/*
 * A movie lookup with a per-id cache key, e.g. "vod/series:42", kept for two hours.
 */
package com.calvezo.app.api.contoller.vod;

import android.text.format.DateUtils;

public class SeriesRequest extends MovieRequest {

    public SeriesRequest(int id) {
        super(id);
    }

    @Override
    protected String createCacheKey() {
        return "vod/series" + ":" + getId();
    }

    @Override
    public long getCacheDuration() {
        return 2 * DateUtils.HOUR_IN_MILLIS;
    }
}
