/*
 * Holds descriptive text for a data source, filled only through the nested Builder, which wraps
 * one instance from its constructor onward. Title, description, creator and genre start as
 * UNKNOWN, while the art URL starts null.
 */
package com.calvezo.player.source;

public final class Metadata {

    public static final String UNKNOWN = "Unknown";

    private String mTitle;
    private String mDescription;
    private String mCreator;
    private String mGenre;
    private String mArtUrl;


    private Metadata() {
        mTitle = UNKNOWN;
        mDescription = UNKNOWN;
        mCreator = UNKNOWN;
        mGenre = UNKNOWN;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Setters are private, so outside this class the fields can change only through the Builder.
     */
    private void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        mDescription = description;
    }

    public String getCreator() {
        return mCreator;
    }

    private void setCreator(String creator) {
        mCreator = creator;
    }

    public String getGenre() {
        return mGenre;
    }

    private void setGenre(String genre) {
        mGenre = genre;
    }

    public String getArtUrl() {
        return mArtUrl;
    }

    private void setArtUrl(String url) {
        mArtUrl = url;
    }

    @Override
    public String toString() {
        // Fields print as stored, so an unset art URL appears as null.
        return "Metadata: [title: " + getTitle() +
                ", description: " + getDescription() +
                ", creator: " + getCreator() +
                ", genre: " + getGenre() +
                ", art: " + getArtUrl() + "]";
    }

    public static class Builder {

        /**
         * Made once per Builder; each setter writes straight into this object.
         */
        private final Metadata mMetadata;

        public Builder() {
            mMetadata = new Metadata();
        }

        public Builder setTitle(String title) {
            mMetadata.setTitle(title); return this;
        }

        public Builder setDescription(String description) {
            mMetadata.setDescription(description); return this;
        }

        public Builder setCreator(String creator) {
            mMetadata.setCreator(creator); return this;
        }

        public Builder setGenre(String genre) {
            mMetadata.setGenre(genre); return this;
        }

        public Builder setArtUrl(String url) {
            mMetadata.setArtUrl(url); return this;
        }

        /**
         * Returns the wrapped instance itself, so a setter called after build changes the Metadata
         * already handed out, and repeated build calls give the same object.
         */
        public Metadata build() {
            return mMetadata;
        }

    }

}
