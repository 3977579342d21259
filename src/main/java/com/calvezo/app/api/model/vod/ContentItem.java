/*
 * Models a catalogue entry that Jackson reads from JSON, picking the concrete Movie or Series
 * class from the "type_id" property, which holds the ContentType strings "0" or "1". Subclass
 * creators pass the id, title and genres to the constructor. Poster, description and slug are
 * filled into the annotated fields afterwards. The poster feeds getPreviewLogoAsString and the
 * genres feed the comma string.
 */
package com.calvezo.app.api.model.vod;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;

@JsonSubTypes(
        {
                @JsonSubTypes.Type(value = Movie.class, name = ContentItem.ContentType.MOVIE),
                @JsonSubTypes.Type(value = Series.class, name = ContentItem.ContentType.SERIES)
        })
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type_id")
public abstract class ContentItem {

    @JsonProperty("poster")
    private Image mPoster;

    @JsonProperty("description")
    private String mDescription;

    @JsonProperty("slug")
    private String mSlug;

    // The constructor stores the caller's collection reference without copying it, so changes on
    // either side are seen by both; it may be null.
    private final Collection<Genre> mGenres;

    private final int mId;

    private final String mTitle;

    public ContentItem(int id, String title, Collection<Genre> genres) {
        mId = id;
        mTitle = title;
        mGenres = genres;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Collection<Genre> getGenres() {
        return mGenres;
    }

    @JsonIgnore
    public String getGenresAsCommaString() {
        // Each Genre is joined by its toString, which is its title, and null entries are skipped.
        // A null genre collection gives an empty string.
        Collection<Genre> genres = getGenres();
        return genres == null ? "" : Joiner.on(", ").skipNulls().join(genres);
    }

    public Image getPoster() {
        return mPoster;
    }

    @JsonIgnore
    public String getPreviewLogoAsString() {
        // Prefers the URL of the 220p thumbnail and falls back to the poster's own URL when that
        // thumbnail is absent; with no poster the result stays null.
        String url = null;
        if (mPoster != null) {
            Image thumb = mPoster.getThumb(Image.Type.THUMB_220P);
            url = (thumb != null) ? thumb.getUrl() : mPoster.getUrl();
        }
        return url;
    }

    public String getSlug() {
        return mSlug;
    }

    @Override
    public String toString() {
        return "ContentItem {" +
                "id=" + mId +
                ", title='" + mTitle + '\'' +
                '}';
    }

    // A named, non-generic list type, so a JSON array can be bound to it with each element
    // resolved to Movie or Series by its type_id.
    public static class List extends ArrayList<ContentItem> {

    }

    // These are strings because the JsonSubTypes names must be compile-time constants that match
    // the type_id text in the JSON.
    public static class ContentType {
        public static final String MOVIE = "0";
        public static final String SERIES = "1";
    }
}
