/*
 * Fetches the VOD genre list, cached for 30 minutes under one fixed key, so every GenreRequest
 * shares the same cache entry.
 */
package com.calvezo.app.api.contoller.vod;

import android.text.format.DateUtils;

import com.calvezo.app.api.model.vod.Genre;

public class GenreRequest extends CachedRetrofitSpiceRequest<Genre.List, VodController> {

    public GenreRequest() {
        super(Genre.List.class, VodController.class);
    }

    @Override
    public Genre.List loadRetrofitData() throws Exception {
        return getService().getGenres().get();
    }

    @Override
    protected String createCacheKey() {
        return "vod/genres";
    }

    @Override
    public long getCacheDuration() {
        // cache for 30 min
        return 30 * DateUtils.MINUTE_IN_MILLIS;
    }
}
