/*
 * A search limited to featured items, optionally by genre and with a result limit; is_featured is
 * sent as 1.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.model.vod.Genre;

public class FeaturedRequest extends SearchRequest {

    public FeaturedRequest(Genre genre, int limit) {
        this(genre);
        setLimit(limit);
    }

    public FeaturedRequest(Genre genre) {
        this();
        setGenre(genre);
    }

    public FeaturedRequest() {
        setFeatured(true);
    }
}
