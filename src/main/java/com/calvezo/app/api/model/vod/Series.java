/*
 * Concrete ContentItem for a series. The id, title and genres go through the constructor, while
 * the episode count, episode list and series number are filled into their JSON fields afterwards.
 */
package com.calvezo.app.api.model.vod;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedList;

public final class Series extends ContentItem {

    @JsonProperty("episodes_count")
    private int mEpisodesCount;

    @JsonProperty("episodes")
    private LinkedList<Integer> mEpisodes;

    @JsonProperty("series_number")
    private int mSeriesNumber;

    @JsonCreator
    public Series(@JsonProperty("id") int id,
                  @JsonProperty("title") String title,
                  @JsonProperty("genres") Collection<Genre> genres) {
        super(id, title, genres);
    }

    @JsonProperty("episodes_count")
    public int getEpisodesCount() {
        return mEpisodesCount;
    }

    public LinkedList<Integer> getEpisodes() {
        return mEpisodes;
    }

    @JsonProperty("series_number")
    public int getSeriesNumber() {
        return mSeriesNumber;
    }

    @JsonIgnore
    public int getFirstEpisode() {
        final LinkedList<Integer> episodes = getEpisodes();
        // Returns the head of the episode list, or 0 when the list is missing or empty; for
        // example, episodes [41, 42] give 41.
        return (episodes != null && !episodes.isEmpty()) ? episodes.getFirst() : 0;
    }
}
