/*
 * Declares the recommendations endpoints for Retrofit, which generates the implementation: the
 * general list and a list for one item given by media type and id, each as a callback method and
 * as a blocking method returning the list.
 */
package com.calvezo.app.api.recommendation;

import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * REST interface for the recommendations endpoints, in blocking and callback forms.
 */
interface IRecommendationsService {

    @GET("/recommendations")
    void getRecommendedMedia(Callback<List<RecommendedMediaInfo>> callback);

    /**
     * The type and id arguments fill the two path segments of the URL.
     */
    @GET("/recommendations/{type}/{id}")
    void getRecommendedMediaSpecific(@Path("type") MediaType type, @Path("id") String id, Callback<List<RecommendedMediaInfo>> callback);

    @GET("/recommendations")
    List<RecommendedMediaInfo> getRecommendedMedia();

    @GET("/recommendations/{type}/{id}")
    List<RecommendedMediaInfo> getRecommendedMediaSpecific(@Path("type") MediaType type, @Path("id") String id);

}
