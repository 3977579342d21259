/*
 * Concrete ContentItem for a playable title, which may also be an episode of a series through its
 * parent id and episode number. Its streams arrive as a JSON object and are kept as a collection.
 */
package com.calvezo.app.api.model.vod;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Map;

public final class Movie extends ContentItem {

    private final int mParentId;

    @JsonProperty("episode_number")
    private int mEpisodeNumber;

    private final Collection<Stream> mStreams;

    @JsonCreator
    public Movie(@JsonProperty("id") int id,
                 @JsonProperty("title") String title,
                 @JsonProperty("genres") Collection<Genre> genres,
                 @JsonProperty("parent_id") int parentId,
                 @JsonProperty("streams") Map<String, Stream> streams) {
        super(id, title, genres);
        mParentId = parentId;
        // Keeps only the values view of the stream map and drops the keys; when the JSON has no
        // "streams", the collection is null.
        if (streams != null) {
            mStreams = streams.values();
        } else {
            mStreams = null;
        }
    }

    @JsonProperty("parent_id")
    public int getParentId() {
        return mParentId;
    }

    @JsonProperty("episode_number")
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @JsonIgnore
    public boolean isEpisode() {
        // Both values must be positive. Parent 12 with episode 3 counts as an episode, while
        // parent 12 with episode 0, or a parent of 0, does not.
        return mParentId > 0 && mEpisodeNumber > 0;
    }

    @JsonIgnore
    public Collection<Stream> getStreams() {
        return mStreams;
    }
}
