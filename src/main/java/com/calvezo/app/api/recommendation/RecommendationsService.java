/*
 * Wraps a Retrofit-generated client for the recommendations endpoints and exposes the same four
 * calls. The blocking calls log any exception and return null instead of throwing, so callers must
 * handle a null list. The callback calls pass straight through, leaving errors to the callback.
 * The client is built once per instance, with a base URL read from the app's string resources and
 * Jackson for JSON.
 */
package com.calvezo.app.api.recommendation;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;
import com.calvezo.util.Log;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class RecommendationsService implements IRecommendationsService {

    private static final String TAG = RecommendationsService.class.getName();
    /**
     * Generated proxy that performs the HTTP calls; this class only delegates to it.
     */
    private final IRecommendationsService mRestService;

    public RecommendationsService() {
        mRestService = getRestService();
    }

    @Override
    public List<RecommendedMediaInfo> getRecommendedMedia() {
        // Stays null when the request throws, so null here means a failed call, not an empty list.
        List<RecommendedMediaInfo> recommendedMediaInfos = null;

        try {
            recommendedMediaInfos = mRestService.getRecommendedMedia();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return recommendedMediaInfos;
    }

    @Override
    public void getRecommendedMedia(Callback<List<RecommendedMediaInfo>> callback) {
        // Retrofit runs the request in the background and reports failures through the callback's
        // failure method, so nothing is caught here.
        mRestService.getRecommendedMedia(callback);
    }

    @Override
    public List<RecommendedMediaInfo> getRecommendedMediaSpecific(MediaType type, String id) {
        List<RecommendedMediaInfo> recommendedMediaInfos = null;

        try {
            recommendedMediaInfos = mRestService.getRecommendedMediaSpecific(type, id);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return recommendedMediaInfos;
    }

    @Override
    public void getRecommendedMediaSpecific(MediaType type, String id, Callback<List<RecommendedMediaInfo>> callback) {
        mRestService.getRecommendedMediaSpecific(type, id, callback);
    }

    private IRecommendationsService getRestService() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are skipped instead of failing deserialisation, so extra fields sent
        // by the server do not break parsing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setServer(CalveZoTV.getInstance().getString(R.string.recommendations_url))
                .setConverter(new JacksonConverter(mapper))
                .build();

        return restAdapter.create(IRecommendationsService.class);
    }

}
