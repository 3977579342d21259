/*
 * Base for data sources that keeps the metadata and start position, leaving getStream and isLive
 * to subclasses.
 */
package com.calvezo.player.source;

abstract class AbstractDataSource implements DataSource {

    private final Metadata mMetadata;
    private int mStartPosition;

    public AbstractDataSource(Metadata metadata, int startPosition) {
        // A null metadata becomes a fresh default one, so getMetadata never returns null.
        if (metadata == null) {
            mMetadata = new Metadata.Builder().build();
        } else {
            mMetadata = metadata;
        }
        mStartPosition = startPosition;
    }

    @Override
    public int getStartPosition() {
        return mStartPosition;
    }

    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }

    @Override
    public String toString() {
        return getStream().getUrl();
    }

}
