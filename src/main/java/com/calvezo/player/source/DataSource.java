package com.calvezo.player.source;

/**
 * Implemented by SingleDataSource and QualityDataSource, both built through DataSourceBuilder.
 */
public interface DataSource {
    /**
     * Stream that the player should play.
     */
    Stream getStream();

    /**
     * Metadata for this data source.
     */
    Metadata getMetadata();

    /**
     * Is data source contains only live streams.
     */
    boolean isLive();

    /**
     * Playback start position.
     */
    int getStartPosition();

}
