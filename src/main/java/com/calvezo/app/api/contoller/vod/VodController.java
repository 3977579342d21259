/*
 * Retrofit interface for the VOD endpoints, resolved against VodService's server URL. Retrofit
 * leaves null query parameters out of the URL, and enum values are sent through their lowercase
 * toString.
 */
package com.calvezo.app.api.contoller.vod;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Response;

import retrofit.http.GET;
import retrofit.http.Query;

public interface VodController {

    @GET("/genres")
    Response<Genre.List> getGenres();

    /**
     * The parameters come in the same order as SearchRequest.loadRetrofitData passes them.
     */
    @GET("/search")
    Response<ContentItem.List> search(
            @Query("term") String query,
            @Query("parent_id") Integer parentId,
            @Query("start_index") Integer offset,
            @Query("max_results") Integer limit,
            @Query("genre") String genre,
            @Query("content_type") ContentType contentType,
            @Query("order_by") Order order,
            @Query("noepisode") Integer withoutEpisodes,
            @Query("is_featured") Integer isFeatured);

    @GET("/movie")
    Response<ContentItem> getMovie(@Query("id") int id, @Query("_proto") Protocol protocol);
}
