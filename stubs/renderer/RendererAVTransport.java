/*
 * Keeps one transport instance's state in memory; pause and seek fold clock time into a stored
 * position, and nothing here moves the state out of PLAYING when the track's end is reached.
 */
package renderer;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

/**
 * Part of the DLNA renderer stand-in: its AVTransport service with real state (URI, transport
 * state, a position that advances with the clock while playing). It does not fetch the media; every
 * track lasts {@link #TRACK_SECONDS}.
 */
public class RendererAVTransport extends AbstractAVTransportService {

    /**
     * The length the stand-in gives every track.
     */
    public static final long TRACK_SECONDS = 600;

    private String mUri;
    private String mMetaData;
    private TransportState mState = TransportState.NO_MEDIA_PRESENT;
    private long mPositionMillis;
    private long mPlayingSince;

    public synchronized String getUri() {
        return mUri;
    }

    public synchronized String getMetaData() {
        return mMetaData;
    }

    public synchronized TransportState getState() {
        return mState;
    }

    /**
     * The position in milliseconds, advancing while playing.
     */
    public synchronized long getPositionMillis() {
        long position = mPositionMillis;
        if (mState == TransportState.PLAYING) {
            position += System.currentTimeMillis() - mPlayingSince;
        }
        // Capped at TRACK_SECONDS: a stored 590,000 ms plus 20 s of playing gives 610,000,
        // reported as 600,000, while the state stays PLAYING.
        return Math.min(position, TRACK_SECONDS * 1000);
    }

    @Override
    public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI,
            String currentURIMetaData) throws AVTransportException {
        mUri = currentURI;
        mMetaData = currentURIMetaData;
        mState = TransportState.STOPPED;
        mPositionMillis = 0;
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
            throws AVTransportException {
        // Next-URI, record, next, previous and mode actions are all refused as optional rather
        // than carried out.
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new MediaInfo(mUri == null ? "" : mUri, mMetaData == null ? "" : mMetaData);
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        // Speed is always reported as 1.
        return new TransportInfo(mState, TransportStatus.OK, "1");
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        String position = ModelUtil.toTimeString(getPositionMillis() / 1000);
        return new PositionInfo(1, ModelUtil.toTimeString(TRACK_SECONDS), mMetaData == null ? "" : mMetaData,
                mUri == null ? "" : mUri, position, position, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId)
            throws AVTransportException {
        return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        return new TransportSettings(PlayMode.NORMAL);
    }

    /**
     * Stops at position 0; with no media it stays without media.
     */
    @Override
    public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        mPositionMillis = 0;
        if (mState != TransportState.NO_MEDIA_PRESENT) {
            mState = TransportState.STOPPED;
        }
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
        if (mState == TransportState.NO_MEDIA_PRESENT) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
        }
        if (mState != TransportState.PLAYING) {
            mState = TransportState.PLAYING;
            mPlayingSince = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (mState != TransportState.PLAYING) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
        }
        // Folds the elapsed play time into the stored position before leaving PLAYING, so a later
        // play resumes from there.
        mPositionMillis = getPositionMillis();
        mState = TransportState.PAUSED_PLAYBACK;
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    /**
     * Seeks to a REL_TIME target "H:MM:SS".
     */
    @Override
    public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
            throws AVTransportException {
        if (mState == TransportState.NO_MEDIA_PRESENT) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
        }
        if (!SeekMode.REL_TIME.toString().equals(unit)) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        long seconds;
        try {
            seconds = ModelUtil.fromTimeString(target);
        } catch (RuntimeException e) {
            throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
        }
        if (seconds > TRACK_SECONDS) {
            throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
        }
        mPositionMillis = seconds * 1000;
        // Restarting the clock makes a seek while playing count from the new target; when not
        // playing it has no effect, since play resets it.
        mPlayingSince = System.currentTimeMillis();
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
            throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        switch (mState) {
            case PLAYING:
                return new TransportAction[] {TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK:
            case STOPPED:
                return new TransportAction[] {TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
            default:
                return new TransportAction[] {TransportAction.Stop};
        }
    }
}
