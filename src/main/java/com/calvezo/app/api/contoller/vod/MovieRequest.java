/*
 * Fetches one content item by id, always with the HTTP protocol. It defines no cache key, so
 * getRequestCacheKey returns null for it.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.model.vod.ContentItem;

public class MovieRequest extends CachedRetrofitSpiceRequest<ContentItem, VodController> {

    private final int mId;

    public MovieRequest(int id) {
        super(ContentItem.class, VodController.class);
        mId = id;
    }

    protected final int getId() {
        return mId;
    }

    private static Protocol getPreferredProtocol() {
        return Protocol.HTTP;
    }

    @Override
    public ContentItem loadRetrofitData() throws Exception {
        return getService().getMovie(getId(), getPreferredProtocol()).get();
    }
}
