package com.calvezo.player.source;

import com.google.common.base.Preconditions;

/**
 *  This class represents simple player data source that contains
 *  single stream for single channel.
 */
public final class SingleDataSource extends AbstractDataSource {

    private final Stream mStream;

    /**
     * Creates new instance of single data source for player.
     * This constructor available only for builder at
     * {@link com.calvezo.player.source.DataSourceBuilder}.
     *
     * @param metadata associated metadata with this data source
     * @param startPosition playback start position
     * @param stream which stream player should play
     */
    SingleDataSource(Metadata metadata, int startPosition, Stream stream) {
        super(metadata, startPosition);
        // Throws NullPointerException at construction, so getStream and isLive never see null.
        Preconditions.checkNotNull(stream);
        mStream = stream;
    }

    /**
     * Used returns active stream that player may play.
     * IMPORTANT: data source as simple stream data source does
     * not support quality selection. This getter used to
     * avoid cast to different quality player data source
     * {@link com.calvezo.player.source.QualityDataSource}.
     *
     * @return player stream
     */
    @Override
    public Stream getStream() {
        return mStream;
    }

    /**
     * Shows that streams played as live broadcast or not.
     *
     * @return true if data source contains only live broadcast streams
     */
    @Override
    public boolean isLive() {
        return mStream.isLive();
    }

}
