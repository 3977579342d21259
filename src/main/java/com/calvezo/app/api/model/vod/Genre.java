/*
 * Models a genre read from JSON by its "id" and "name", with description, logos and slug filled
 * into fields, and passed between Android components as a Parcelable. writeToParcel and CREATOR
 * must agree on field order. The logos are not parceled, so a Genre rebuilt from a Parcel has null
 * logos. createSelectAll builds a synthetic entry marked by SELECT_ALL_ID.
 */
package com.calvezo.app.api.model.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Genre implements Parcelable {

    /**
     * Sentinel id given to the entry that createSelectAll builds, so that entry can be told apart
     * from genres read from JSON.
     */
    public static final int SELECT_ALL_ID = -100;

    private final int mId;
    private final String mTitle;
    @JsonProperty("description")
    private String mDescription;
    @JsonProperty("images")
    private Logo.List mLogos;
    @JsonProperty("slug")
    private String mSlug;

    @JsonCreator
    public Genre(@JsonProperty("id") int id, @JsonProperty("name") String title) {
        mId = id;
        mTitle = title;
    }

    public int getId() {
        return mId;
    }

    @JsonProperty("name")
    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSlug() {
        return mSlug;
    }

    @JsonProperty("images")
    public Logo.List getLogos() {
        return mLogos;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, title, description and slug in this order, and createFromParcel reads them
        // back in the same order; reordering either side scrambles every field after the change.
        dest.writeInt(mId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mSlug);
    }

    public static final Parcelable.Creator<Genre> CREATOR
            = new Parcelable.Creator<Genre>() {
        public Genre createFromParcel(Parcel in) {
            final int id = in.readInt();
            final String title = in.readString();
            final String description = in.readString();
            final String slug = in.readString();

            // Goes through the two-argument constructor and then sets the optional fields
            // directly, since the class has no setters for them.
            final Genre genre = new Genre(id, title);
            genre.mDescription = description;
            genre.mSlug = slug;

            return genre;
        }

        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    public static Genre createSelectAll(String selectAll) {
        return new Genre(Genre.SELECT_ALL_ID, selectAll);
    }

    public static class List extends ArrayList<Genre> {

    }
}
