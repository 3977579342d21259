/*
 * Builds a VOD search call from optional filters and caches the results for 30 minutes. Each
 * setter stores its value and copies it into a sorted map whose text form makes the cache key.
 * Requests with the same filters therefore share a cache entry, whatever order the filters were
 * set in. Fields left null are passed as null to the search method. newPage copies all filters and
 * the key map, then sets the offset for the given page.
 */
package com.calvezo.app.api.contoller.vod;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class SearchRequest extends CachedRetrofitSpiceRequest<ContentItem.List, VodController> {

    protected static final String TAG = Log.makeLogTag(SearchRequest.class);

    private static final int DEFAULT_LIMIT = 30;
    /**
     * The highest start index accepted; setOffset refuses anything larger.
     */
    private static final int MAX_OFFSET = 999;

    private String mQuery;
    private Integer mParentId;
    private Integer mOffset;
    private Integer mLimit = 30;
    private Order mOrder;
    private ContentType mContentType;
    private Genre mGenre;
    private Boolean mWithoutEpisodes;
    private Boolean mIsFeatured;
    /**
     * TreeMap keeps the parameters sorted by name, so the key string doesn't depend on the order
     * the setters were called in.
     */
    private final Map<String, String> mCacheKey = new TreeMap<String, String>();

    public SearchRequest(String query) {
        this();
        setQuery(query);
    }

    public SearchRequest(Genre genre, boolean excludeWithEpisodes) {
        this(genre);
        setWithoutEpisodes(excludeWithEpisodes);
    }

    public SearchRequest(Genre genre) {
        this(genre, (String) null);
    }

    public SearchRequest(Genre genre, String query) {
        this(query);
        setGenre(genre);
    }

    public SearchRequest() {
        super(ContentItem.List.class, VodController.class);
        setLimit(DEFAULT_LIMIT);
    }

    /**
     * An empty value removes the parameter, so clearing a filter drops it from the key; an empty
     * name is only logged.
     */
    private void setCacheKeyParam(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "Cache key must be non empty string.");
        } else if (TextUtils.isEmpty(value)) {
            mCacheKey.remove(name);
        } else {
            mCacheKey.put(name, value);
        }
    }

    public final void setQuery(String query) {
        // An empty query is stored as null, so it is left out of both the call and the cache key.
        if (TextUtils.isEmpty(query)) {
            query = null;
        }
        mQuery = query;
        setCacheKeyParam("query", mQuery);
    }

    public void setParentId(Integer parentId) {
        mParentId = parentId;
        setCacheKeyParam("parent_id", String.valueOf(mParentId));
    }

    private void setPage(int pageNo) {

        // A null limit counts as 0, giving offset 0 for every page.
        if (mLimit == null) {
            mLimit = 0;
        }

        // The offset is limit × page, e.g. limit 30 and page 2 give offset 60.
        setOffset(mLimit * pageNo);
    }

    public int getMaxPage() {
        // Integer division: with limit 30, 999 / 30 = 33, and page 33 gives offset 990, which is
        // within MAX_OFFSET.
        return MAX_OFFSET / mLimit;
    }

    private void setOffset(int offset) {
        // An offset over 999 is logged and ignored, leaving the previous offset and key as they
        // were; with limit 30, page 34 (offset 1020) is refused.
        if (offset > MAX_OFFSET) {
            Log.w(TAG, "You cannot set offset bigger then maximum");
        } else {
            mOffset = offset;
            setCacheKeyParam("offset", String.valueOf(offset));
        }
    }

    public final void setLimit(int limit) {
        // A zero or negative limit is logged and ignored, keeping the earlier limit (30 by
        // default), so getMaxPage never divides by zero.
        if (limit <= 0) {
            Log.w(TAG, "You cannot set non positive limit for this request.");
        } else {
            mLimit = limit;
            setCacheKeyParam("limit", String.valueOf(limit));
        }
    }

    /**
     * Fields are copied directly rather than through setters, and the copied key map already
     * matches them; only the offset is changed afterwards, by setPage.
     */
    public SearchRequest newPage(int pageNo) {
        SearchRequest request = new SearchRequest();

        request.mQuery = mQuery;
        request.mParentId = mParentId;
        request.mOffset = mOffset;
        request.mLimit = mLimit;
        request.mGenre = mGenre;
        request.mContentType = mContentType;
        request.mOrder = mOrder;
        request.mWithoutEpisodes = mWithoutEpisodes;
        request.mIsFeatured = mIsFeatured;
        request.mCacheKey.putAll(mCacheKey);
        request.setPage(pageNo);
        return request;
    }

    protected void setContentType(ContentType contentType) {
        mContentType = contentType;
        setCacheKeyParam("contentType", contentType.toString());
    }

    public void setOrder(Order order) {
        mOrder = order;
        setCacheKeyParam("order", order.toString());
    }

    public final void setGenre(Genre genre) {
        mGenre = genre;
        setCacheKeyParam("genre", getGenreAsString());
    }

    public final void setWithoutEpisodes(boolean withoutEpisodes) {
        mWithoutEpisodes = withoutEpisodes;
        setCacheKeyParam("noepisode", String.valueOf(mWithoutEpisodes));
    }

    public void setFeatured(boolean featured) {
        mIsFeatured = featured;
        setCacheKeyParam("is_featured", String.valueOf(mIsFeatured));
    }

    @Override
    public ContentItem.List loadRetrofitData() throws Exception {
        // Booleans are sent as 1 or 0, and null filters as null.
        return getService().search(
                mQuery, mParentId, mOffset, mLimit, getGenreAsString(), mContentType,
                mOrder, booleanToInteger(mWithoutEpisodes), booleanToInteger(mIsFeatured)).get();
    }

    private static Integer booleanToInteger(Boolean value) {
        // Three-way mapping: null → null, true → 1, false → 0.
        return value == null ? null : (value ? 1 : 0);
    }

    private String getGenreAsString() {
        return mGenre != null ? mGenre.getSlug() : null;
    }

    @Override
    protected String createCacheKey() {
        // Example: a query "cat" with the default limit gives "vod/search:{limit=30, query=cat}".
        return "vod/search" + ":" + mCacheKey.toString();
    }

    @Override
    public long getCacheDuration() {
        return 30 * DateUtils.MINUTE_IN_MILLIS;
    }
}
