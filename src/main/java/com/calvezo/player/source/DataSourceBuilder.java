package com.calvezo.player.source;

import com.calvezo.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  This class is builder of data source for player.
 */
public final class DataSourceBuilder {

    private static final String TAG = Log.makeLogTag(DataSourceBuilder.class);

    private final List<Stream> mStreamList;
    private Metadata mMetadata;
    private int mStartPosition;

    private Stream.StreamQuality mActiveQuality;
    private Stream mActiveStream;

    private Boolean mIsLive;
    private Boolean mIsQualitySupport;


    /**
     * Creates a new instance of builder.
     */
    public DataSourceBuilder() {
        mStreamList = new LinkedList<Stream>();
    }

    /**
     * Creates a new instance of builder with initial {@code Stream}.
     * You can add more streams using methods {@link #add(com.calvezo.player.source.Stream)}
     * or {@link #add(java.util.Collection)}.
     *
     * @param stream initial stream
     */
    public DataSourceBuilder(Stream stream) {
        this();
        add(stream);
    }

    /**
     * Creates a new instance of builder with initial stream list.
     * You can add more streams using methods {@link #add(com.calvezo.player.source.Stream)}
     * or {@link #add(java.util.Collection)}.
     *
     * @param streams initial stream list
     */
    public DataSourceBuilder(Collection<? extends Stream> streams) {
        this();
        add(streams);
    }

    /**
     * Defines if player should play live streams or not.
     *
     * @param isLive is live broadcast?
     */
    private void setLive(boolean isLive) {
        // Only the first call takes effect; the first added stream fixes the live flag for the
        // whole builder.
        if (mIsLive == null) {
            mIsLive = isLive;
        }
    }

    /**
     * Defines if streams have quality options or single stream.
     *
     * @param isQualitySupport is quality option for stream?
     */
    private void setQualitySupport(boolean isQualitySupport) {
        // Only the first call takes effect, so the first stream decides whether the source is
        // quality-based or single.
        if (mIsQualitySupport == null) {
            mIsQualitySupport = isQualitySupport;
        }
    }

    /**
     * Sets metadata for player data source.
     *
     * @param metadata entity that contains metadata information
     * @return builder
     */
    public DataSourceBuilder setMetadata(Metadata metadata) {
        mMetadata = metadata;
        return this;
    }

    /**
     * Sets the playback start position.
     *
     * @param startPosition playback start position
     * @return builder
     */
    public DataSourceBuilder setStartPosition(int startPosition) {
        mStartPosition = startPosition;
        return this;
    }

    /**
     * Sets active stream. If no active stream is declared,
     * the first added stream is selected as active.
     *
     * @param stream which stream will be as active selected
     * @return builder
     */
    public DataSourceBuilder setActiveStream(Stream stream) {
        mActiveStream = stream;
        return this;
    }

    /**
     * Sets active stream quality. If no stream has this quality,
     * the first added stream is selected as active.
     *
     * @param quality select active stream by quality
     * @return builder
     */
    public DataSourceBuilder setActiveStream(Stream.StreamQuality quality) {
        mActiveQuality = quality;
        return this;
    }

    /**
     * Adds collection of supported player streams.
     *
     * @param streams collection of {@code Stream} that player may play
     * @return builder
     */
    public DataSourceBuilder add(Collection<? extends Stream> streams) {
        for (Stream stream : streams) {
            if (stream != null) {
                add(stream);
            }
        }
        return this;
    }

    /**
     * Adds supported player stream.
     *
     * @param stream player supports this stream for playback
     * @return builder
     */
    public DataSourceBuilder add(Stream stream) {
        if (stream == null) {
            Log.w(TAG, "You cannot add null as stream!");
        } else {
            // Live and quality flags are taken from the first accepted stream; every later stream
            // must match both.
            if (mStreamList.isEmpty()) {
                setLive(stream.isLive());
                setQualitySupport(isQualityStream(stream));
            }

            if (mStreamList.contains(stream)) {
                Log.w(TAG, "Stream: " + stream + " is already exists at the source.");
            } else if (mIsLive != stream.isLive()) {
                Log.w(TAG, "You cannot mix live and non-live streams.");
            } else if (mIsQualitySupport && isQualityStream(stream)) {
                addQualityStream(stream);
            } else if (!mIsQualitySupport && !isQualityStream(stream)) {
                addSingleStream(stream);
            } else {
                Log.w(TAG, "Cannot mix quality and non-quality streams.");
            }
        }
        return this;
    }

    private boolean isQualityStream(Stream stream) {
        // A null getQuality() is not UNKNOWN, so a stream built without setQuality is treated as a
        // quality stream.
        return (stream != null) && (stream.getQuality() != Stream.StreamQuality.UNKNOWN);
    }

    private void addQualityStream(Stream stream) {
        // At most two quality streams are kept: the list is refused once it already holds two.
        if (mStreamList.size() > 1) {
            Log.w(TAG, "You cannot add more 2 quality streams!");
            return;
        }
        // The second quality stream must differ in quality from the first, so the list ends up as
        // one LOW and one HIGH, in either order.
        if (mStreamList.size() > 0) {
            Stream.StreamQuality quality = mStreamList.get(0).getQuality();
            if (quality == stream.getQuality()) {
                Log.w(TAG, "Quality: " + quality + " is already added!");
                return;
            }
        }
        Log.v(TAG, "Added quality stream: " + stream);
        mStreamList.add(stream);
    }

    private void addSingleStream(Stream stream) {
        // A non-quality source holds exactly one stream; later basic streams are dropped with a
        // warning.
        if (mStreamList.size() > 0) {
            Log.w(TAG, "You cannot add more 1 basic stream!");
            return;
        }
        Log.v(TAG, "Added basic stream: " + stream);
        mStreamList.add(stream);
    }

    /**
     * This method used to select next active stream from added streams
     * in case if active stream not declared. This logic used to support
     * next improved cases:
     *
     *  1. Single stream data source: just return initial (single) stream.
     *  2. Quality stream data source:
     *     2.1. Select active stream request was {@link #setActiveStream(com.calvezo.player.source.Stream.StreamQuality)}.
     *     2.2. Select active stream request was {@link #setActiveStream(com.calvezo.player.source.Stream)}.
     *     2.3. User does not select active quality: just select as active stream first added.
     *     2.5. Added multiple streams but does not select quality: just select as active stream first added.
     *
     * @return active stream for data source
     */
    private Stream getActiveStream() {
        final Stream stream;
        // A requested quality wins over an explicit active stream. An active stream that was never
        // added is ignored.
        if ((mActiveQuality != null) && mIsQualitySupport) {
            stream = getQualityStream();
        } else if ((mActiveStream != null) && mStreamList.contains(mActiveStream)) {
            stream = mActiveStream;
        } else {
            Log.v(TAG, "First stream selected as active.");
            // Safe only because build() rejects an empty list before calling this.
            stream = mStreamList.get(0);
        }
        return stream;
    }

    /**
     * This method used to select stream that have specific quality.
     *
     * @return stream with defined quality or first added stream from list
     */
    private Stream getQualityStream() {
        Stream stream;
        // If no stream has the requested quality, the first added stream is used.
        for (Iterator<Stream> iter = mStreamList.iterator(); iter.hasNext(); ) {
            stream = iter.next();
            if (mActiveQuality == stream.getQuality()) {
                Log.v(TAG, "Quality selected: " + mActiveQuality);
                return stream;
            }
        }
        Log.v(TAG, "Quality not found: set active stream as first added!");
        stream = mStreamList.get(0);
        return stream;
    }

    /**
     * Builds data source for player. Data source with one player stream
     * will be {@link SingleDataSource}, otherwise {@link com.calvezo.player.source.QualityDataSource}.
     * That means that data source keep references to play stream(s).
     *
     * @return data source or throw runtime exception in case if data not set
     */
    public DataSource build() {
        // Every rejected add only logs, so a builder whose streams were all refused fails here,
        // not at add time.
        if (mStreamList.isEmpty()) {
            throw new IllegalArgumentException("You cannot create empty data source.");
        }
        // A quality builder holding a single stream still produces a SingleDataSource. The
        // builder's own list is passed by reference, so adding to the builder afterwards changes
        // the built source's list.
        return (mIsQualitySupport && (mStreamList.size() > 1)) ?
                // select from available quality streams
                new QualityDataSource(mMetadata, mStartPosition, mStreamList, getActiveStream()) :
                // or plays simple stream without support quality
                new SingleDataSource(mMetadata, mStartPosition, getActiveStream());
    }

}
