package com.calvezo.player.source;

import com.calvezo.util.Log;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;

/**
 *  This class represents player data source that contains
 *  different quality (high and low) streams for single channel.
 */
public final class QualityDataSource extends AbstractDataSource {

    private static final String TAG = Log.makeLogTag(QualityDataSource.class);

    private final List<Stream> mStreamList;
    private Stream mActiveStream;

    /**
     * Creates new instance of data source for player. This constructor available
     * only for builder at {@link com.calvezo.player.source.DataSourceBuilder}.
     *
     * @param metadata associated metadata with this data source
     * @param startPosition playback start position
     * @param streamList list of supported player streams
     * @param active which stream player should play
     */
    QualityDataSource(Metadata metadata, int startPosition, List<Stream> streamList, Stream active) {
        super(metadata, startPosition);

        // Throws NullPointerException for a null list and IllegalArgumentException for an empty
        // one, before any field is read.
        Preconditions.checkNotNull(streamList);
        Preconditions.checkArgument(!streamList.isEmpty());

        mStreamList = streamList;
        mActiveStream = active;

        // With no active stream given, playback starts on the first listed stream.
        if (mActiveStream == null) {
            mActiveStream = mStreamList.get(0);
        }
    }

    /**
     * If player data source played with some quality,
     * so, this getters return active stream.
     *
     * @return active stream
     */
    @Override
    public Stream getStream() {
        return mActiveStream;
    }

    /**
     * @return all streams with different quality
     */
    public List<Stream> getStreamList() {
        // Returns the live list. Changing it changes which streams setQuality can pick from.
        return mStreamList;
    }

    /**
     * Switch stream quality for current active stream of data source.
     * Quality switching means that we will play another stream with
     * other quality. For example, switch from high to low quality
     * or inverted: from low to high quality.
     *
     * @param quality which quality should be played
     * @return stream which switched to request quality
     */
    public Stream setQuality(Stream.StreamQuality quality) {
        // Returns the new active stream, or the unchanged current one when the request is null,
        // UNKNOWN, already active or absent.
        return setActiveStream(quality);
    }


    /**
     * Shows that streams played as live broadcast or not.
     *
     * @return true if data source contains only live broadcast streams
     */
    @Override
    public boolean isLive() {
        // Reports only the active stream. The builder keeps all streams in one source either all
        // live or all non-live.
        return mActiveStream.isLive();
    }

    /**
     * This method stored logic to switch streams with different quality.
     * Logic is next: {@link #mStreamList} contains AT LEAST 2 streams
     * with different quality.
     *
     * @param requestQuality which quality request to switch
     * @return active stream that has request quality
     */
    private Stream setActiveStream(Stream.StreamQuality requestQuality) {
        // Holds the previous stream so every failed or skipped request returns the stream still
        // playing.
        Stream selectedStream = mActiveStream;
        if (requestQuality == null) {
            Log.w(TAG, "Quality is not defined.");
        } else if (requestQuality == Stream.StreamQuality.UNKNOWN) {
            Log.w(TAG, "Cannot switch quality to unknown quality");
        } else if (mActiveStream.getQuality() == requestQuality) {
            Log.w(TAG, "This quality already selected, skip...");
        } else {   // active stream has another quality show what we can find for this stream
            Stream stream;
            // The first match wins. The builder never stores two streams of the same quality, so
            // at most one matches.
            for (Iterator<Stream> iter = mStreamList.iterator(); iter.hasNext(); ) {
                stream = iter.next();
                if (stream.getQuality() == requestQuality) {
                    mActiveStream = stream;  // activate quality
                    Log.i(TAG, "Quality selected to: " + requestQuality + ", with stream: " + mActiveStream);
                    return mActiveStream;
                }
            }
            Log.w(TAG, "Request quality not found!");
        }
        return selectedStream;
    }

}
