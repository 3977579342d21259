/*
 * Drives a UPnP media renderer through a jUPnP ControlPoint, sending each command as an
 * asynchronous action whose outcome settles a PendingResult. The shared MediaStateAggregator holds
 * playing, position, duration and volume states. Transport commands write the expected playing
 * state before sending, write it again on success, and restore the previous value on failure. load
 * chains Stop, SetAVTransportURI and Play, so one PendingResult covers all three steps. Once
 * startStateUpdater is called, a private timer subclass polls transport and position info every
 * 1000 ms, but only while the AVTransport service can be found.
 */
package com.calvezo.upnp.model.renderer;

import android.util.Log;

import com.calvezo.mediaplayer.DurationState;
import com.calvezo.mediaplayer.MediaStateAggregator;
import com.calvezo.mediaplayer.PlayingState;
import com.calvezo.mediaplayer.PositionState;
import com.calvezo.mediaplayer.VolumeState;
import com.calvezo.upnp.model.device.CDevice;
import com.calvezo.upnp.model.device.IUpnpDevice;
import com.calvezo.upnp.model.didl.DIDLParserExt;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class RemotePlayerUpnp implements IRemotePlayerUpnp {

    private static final String TAG = RemotePlayerUpnp.class.getName();

    private final ControlPoint mControlPoint;
    private final RemotePlayerStatusUpdater mStatusUpdater;
    /**
     * State store shared with other parts of the app; each getState call here passes a Callable
     * that builds a default instance of the requested state type.
     */
    private final MediaStateAggregator mRendererState;
    private final IUpnpDevice mRenderer;

    public RemotePlayerUpnp(final ControlPoint controlPoint, final IUpnpDevice renderer
            , MediaStateAggregator aggregator) {
        this.mControlPoint = controlPoint;
        this.mRenderer = renderer;
        this.mRendererState = aggregator;

        // The poller runs updateFull, which refreshes transport and position only; volume is
        // refreshed only when updateVolume is called separately.
        mStatusUpdater = new RemotePlayerStatusUpdater(new Runnable() {
            @Override
            public void run() {
                updateFull();
            }
        });
    }

    @Override
    public void stopStateUpdater() {
        mStatusUpdater.stop();
    }

    @Override
    public void startStateUpdater() {
        mStatusUpdater.start();
    }

    /**
     * The renderer must be a CDevice or the cast throws; the service is looked up again on every
     * call, and the result is null when there is no renderer or it lacks the service.
     */
    public Service getRenderingControlService() {
        return mRenderer == null ? null : ((CDevice) mRenderer).getDevice().findService(new UDAServiceType("RenderingControl"));
    }

    public Service getAVTransportService() {
        return mRenderer == null ? null : ((CDevice) mRenderer).getDevice().findService(new UDAServiceType("AVTransport"));
    }

    /**
     * The returned result has already fired, so a callback registered later receives the
     * IllegalStateException at once.
     */
    private <T> PendingResult<T> getIllegalStatePendingResult(final String msg) {
        final PendingResult<T> pendingResult = new PendingResult<>();
        pendingResult.failure(new IllegalStateException(msg));
        return pendingResult;

    }

    /**
     * Passing null makes start create its own result; load instead reaches start through setURI
     * with its own result, so Play settles the load.
     */
    @Override
    public PendingResult<Void> start() {
        return start(null);
    }

    private PendingResult<Void> start(PendingResult<Void> pendingResult) {
        if (pendingResult == null) {
            pendingResult = new PendingResult<>();
        }
        final PendingResult<Void> result = pendingResult;
        // Unlike the other commands, a missing service here fails with an ExecutionException
        // rather than an IllegalStateException.
        if (getAVTransportService() == null) {
            result.failure(new ExecutionException("AV transport service is null!", null));
        } else {
            // The state read before the command is kept so that a rejected Play can restore it; if
            // none is stored yet, the default passed here is STOP.
            final PlayingState rendererState = mRendererState.getState(PlayingState.class
                    , new Callable<PlayingState>() {
                @Override
                public PlayingState call() throws Exception {
                    return new PlayingState(PlayingState.State.STOP);
                }
            });
            final PlayingState.State previousRendererState = rendererState.getValue();
            // PLAY is written before the request goes out, so observers see it at once; a poll
            // that lands before the reply may overwrite it with the renderer's actual state.
            mRendererState.putState(new PlayingState(PlayingState.State.PLAY));
            mControlPoint.execute(new Play(getAVTransportService()) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success playing! ");
                    mRendererState.putState(new PlayingState(PlayingState.State.PLAY));
                    result.success(null);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to play! " + defaultMsg);
                    // For example, if the renderer was paused and Play is rejected, the state goes
                    // back to PAUSE and the caller gets an ExecutionException.
                    mRendererState.putState(new PlayingState(previousRendererState));
                    result.failure(new ExecutionException("Start command failed", null));
                }
            });
        }
        // pendingResult and result refer to the same object, so callers receive the instance the
        // callbacks settle.
        return pendingResult;
    }

    /**
     * Follows the same optimistic pattern as start, with STOP as the expected state; load waits on
     * this result before setting the URI.
     */
    @Override
    public PendingResult<Void> stop() {
        final PendingResult<Void> result;
        if (getAVTransportService() == null) {
            result = getIllegalStatePendingResult("AV transport service is null!");
        } else {
            result = new PendingResult<>();
            PlayingState rendererState = mRendererState.getState(PlayingState.class
                    , new Callable<PlayingState>() {
                @Override
                public PlayingState call() throws Exception {
                    return new PlayingState(PlayingState.State.STOP);
                }
            });
            final PlayingState.State previousRendererState = rendererState.getValue();
            mRendererState.putState(new PlayingState(PlayingState.State.STOP));
            mControlPoint.execute(new Stop(getAVTransportService()) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success stopping! ");
                    mRendererState.putState(new PlayingState(PlayingState.State.STOP));
                    result.success(null);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to stop! " + defaultMsg);
                    mRendererState.putState(new PlayingState(previousRendererState));
                    result.failure(new ExecutionException("Stop command failed", null));
                }
            });
        }
        return result;
    }

    /**
     * Same pattern as stop, with PAUSE written before the request and restored to the previous
     * state if the renderer rejects it.
     */
    @Override
    public PendingResult<Void> pause() {
        final PendingResult<Void> result;
        if (getAVTransportService() == null) {
            result = getIllegalStatePendingResult("AV transport service is null!");
        } else {
            result = new PendingResult<>();
            PlayingState rendererState = mRendererState.getState(PlayingState.class
                    , new Callable<PlayingState>() {
                @Override
                public PlayingState call() throws Exception {
                    return new PlayingState(PlayingState.State.STOP);
                }
            });
            final PlayingState.State previousRendererState = rendererState.getValue();
            mRendererState.putState(new PlayingState(PlayingState.State.PAUSE));
            mControlPoint.execute(new Pause(getAVTransportService()) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success pausing! ");
                    mRendererState.putState(new PlayingState(PlayingState.State.PAUSE));
                    result.success(null);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to pause! " + defaultMsg);
                    mRendererState.putState(new PlayingState(previousRendererState));
                    result.failure(new ExecutionException("Pause command failed", null));
                }
            });
        }
        return result;
    }

    /**
     * offset is in milliseconds from the track start. The position value is not changed here; only
     * the adjusting flag is raised while the request runs, and the next position poll supplies the
     * new position.
     */
    @Override
    public PendingResult<Void> seek(final int offset) {
        final PendingResult<Void> result;
        if (getAVTransportService() == null) {
            result = getIllegalStatePendingResult("AV transport service is null!");
        } else {
            result = new PendingResult<>();
            final PositionState positionState = mRendererState.getState(PositionState.class
                    , new Callable<PositionState>() {
                @Override
                public PositionState call() throws Exception {
                    return new PositionState(0);
                }
            });
            // The same PositionState instance is marked, stored, and then cleared and stored again
            // in whichever callback runs, so the flag never stays raised after a reply.
            positionState.setAdjusting(true);
            mRendererState.putState(positionState);
            mControlPoint.execute(new Seek(getAVTransportService(), millisToFormattedTime(offset)) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success seeking!");
                    positionState.setAdjusting(false);
                    mRendererState.putState(positionState);
                    result.success(null);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to seek! " + defaultMsg);
                    positionState.setAdjusting(false);
                    mRendererState.putState(positionState);
                    result.failure(new ExecutionException("Seek command failed", null));
                }
            });
        }
        return result;
    }

    /**
     * Builds the HH:MM:SS target for Seek, dropping sub-second milliseconds. For example, 3725400
     * ms becomes 3725 s, which is 1 h, 125 s left, 2 min and 5 s, giving "01:02:05". Hours of 100
     * or more print all their digits.
     */
    private String millisToFormattedTime(final int offset) {
        long remainOffset = offset / 1000;
        long hours = remainOffset / 3600, minutes, secs;
        remainOffset -= hours * 3600;
        minutes = remainOffset / 60;
        secs = remainOffset - minutes * 60;
        String out = hours < 10 ? "0" + hours : "" + hours;
        out += minutes < 10 ? ":0" + minutes : ":" + minutes;
        out += secs < 10 ? ":0" + secs : ":" + secs;
        return out;
    }

    /**
     * The request is sent without first storing an adjusting state. On success the stored volume
     * becomes the requested value and the result carries it. On failure only the adjusting flag is
     * cleared, so the stored value stays as it was.
     */
    @Override
    public PendingResult<Integer> setVolume(final int volume) {
        final PendingResult<Integer> result;
        if (getRenderingControlService() == null) {
            result = getIllegalStatePendingResult("Rendering control service is null!");
        } else {
            result = new PendingResult<>();
            final VolumeState volumeState = mRendererState.getState(VolumeState.class
                    , new Callable<VolumeState>() {
                @Override
                public VolumeState call() throws Exception {
                    return new VolumeState(volume);
                }
            });
            // The flag is set on the fetched instance, which is put back into the aggregator only
            // from the callbacks.
            volumeState.setAdjusting(true);
            mControlPoint.execute(new SetVolume(getRenderingControlService(), volume) {
                @Override
                public void success(ActionInvocation invocation) {
                    Log.v(TAG, "Success to set volume to " + volume);
                    volumeState.setAdjusting(false);
                    volumeState.setValue(volume);
                    mRendererState.putState(volumeState);
                    result.success(volume);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to set volume to " + volume + "! ");
                    volumeState.setAdjusting(false);
                    mRendererState.putState(volumeState);
                    result.failure(new ExecutionException("SetVolume command failed", null));
                }
            });
        }
        return result;
    }

    /**
     * On success this calls start with the same pendingResult, so the load caller's result is
     * settled by Play rather than by this action. metadata may be null when generation failed.
     */
    private void setURI(final String uri, String metadata, final PendingResult<Void> pendingResult) {
        Log.i(TAG, "Set uri to " + uri);
        mControlPoint.execute(new SetAVTransportURI(getAVTransportService(), uri, metadata) {
            @Override
            public void success(ActionInvocation invocation) {
                Log.i(TAG, "URI successfully set to " + uri);
                start(pendingResult);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.w(TAG, "Fail to set URI to " + uri + "! " + defaultMsg);
                pendingResult.failure(new ExecutionException("SetURI command failed", null));
            }
        });
    }

    /**
     * Wraps the item in a single-item DIDL document; any exception is logged and yields null, so
     * loading goes ahead without metadata instead of failing.
     */
    private String generateTrackMetadata(final Item item) {
        String metadata = null;
        try {
            metadata = new DIDLParserExt().generate(new DIDLContent().addItem(item));
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate track metadata. Metadata: " + item);
            e.printStackTrace();
        }
        return metadata;
    }

    /**
     * The steps run in a fixed order: stop, then set the URI from the item's first resource, then
     * play. Each step starts only after the previous one succeeds. A stop failure, including a
     * missing service, becomes a generic "Load command failed".
     */
    @Override
    public PendingResult<Void> load(final Item item) {
        PendingResult<Void> pendingResult;
        PendingResult<Void> pendingStop;
        if (getAVTransportService() == null) {
            pendingResult = getIllegalStatePendingResult("AV transport service is null!");
        } else {
            pendingResult = new PendingResult<>();
            pendingStop = stop();
            final PendingResult<Void> finalPendingResult = pendingResult;
            // This callback runs on whichever thread settles the stop, which may be a ControlPoint
            // thread or the caller's thread if stop has already failed.
            pendingStop.setResultCallback(new ICallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    setURI(item.getFirstResource().getValue()
                            , generateTrackMetadata(item), finalPendingResult);
                }

                @Override
                public void onFailure(Throwable e) {
                    finalPendingResult.failure(new ExecutionException("Load command failed", null));
                }
            });
        }

        return pendingResult;
    }

    /**
     * Runs only when the RenderingControl service is present; a failed request is logged and
     * leaves the stored volume unchanged.
     */
    @Override
    public void updateVolume() {
        if (getRenderingControlService() != null) {
            mControlPoint.execute(new GetVolume(getRenderingControlService()) {
                @Override
                public void received(ActionInvocation invocation, final int volume) {
                    Log.d(TAG, "Receive volume! " + volume);
                    // The fetched or default state is overwritten with the reported value either
                    // way, so the default built here only matters when no volume state exists yet.
                    VolumeState volumeState = mRendererState.getState(VolumeState.class, new Callable<VolumeState>() {
                        @Override
                        public VolumeState call() throws Exception {
                            return new VolumeState(volume);
                        }
                    });
                    volumeState.setValue(volume);
                    mRendererState.putState(volumeState);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to get volume! " + defaultMsg);
                }
            });
        }
    }

    /**
     * Stores the renderer's elapsed time and track duration, converted from seconds to
     * milliseconds. If the service is missing or the request fails, nothing is stored.
     */
    @Override
    public void updatePosition() {
        if (getAVTransportService() != null) {
            mControlPoint.execute(new GetPositionInfo(getAVTransportService()) {
                @Override
                public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                    Log.d(TAG, "Receive position info! " + positionInfo);
                    // The cast applies to the seconds value before the multiplication, for example
                    // 125 s becomes 125000 ms.
                    final int duration = (int) positionInfo.getTrackDurationSeconds() * 1000;
                    final int position = (int) positionInfo.getTrackElapsedSeconds() * 1000;
                    PositionState positionState = mRendererState.getState(PositionState.class, new Callable<PositionState>() {
                        @Override
                        public PositionState call() throws Exception {
                            return new PositionState(position);
                        }
                    });
                    positionState.setValue(position);
                    mRendererState.putState(positionState);
                    DurationState durationState = mRendererState.getState(DurationState.class, new Callable<DurationState>() {
                        @Override
                        public DurationState call() throws Exception {
                            return new DurationState(duration);
                        }
                    });
                    durationState.setValue(duration);
                    mRendererState.putState(durationState);
                }

                // Replies without an output map are logged and dropped before the library parses
                // them, so received is not called and the stored position and duration keep their
                // previous values.
                @Override
                public void success(ActionInvocation invocation) {
                    if (invocation != null && invocation.getOutputMap() != null) {
                        super.success(invocation);
                    } else {
                        Log.e(TAG, "Error parsing GetPositionInfo() response, unsupported data.");
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to get position info! " + defaultMsg);
                }
            });
        }
    }

    /**
     * Maps the renderer's transport state onto the three playing states. PAUSED_PLAYBACK and
     * PAUSED_RECORDING become PAUSE, PLAYING becomes PLAY, and every other state, such as STOPPED
     * or TRANSITIONING, becomes STOP. Each poll overwrites any optimistic state written by a
     * command.
     */
    private void updateTransportInfo() {
        if (getAVTransportService() != null) {
            mControlPoint.execute(new GetTransportInfo(getAVTransportService()) {
                @Override
                public void received(ActionInvocation invocation
                        , TransportInfo transportInfo) {
                    if (transportInfo.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK
                            || transportInfo.getCurrentTransportState() == TransportState.PAUSED_RECORDING) {
                        mRendererState.putState(new PlayingState(PlayingState.State.PAUSE));

                    } else if (transportInfo.getCurrentTransportState() == TransportState.PLAYING) {
                        mRendererState.putState(new PlayingState(PlayingState.State.PLAY));
                    } else {
                        mRendererState.putState(new PlayingState(PlayingState.State.STOP));
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.w(TAG, "Fail to get transport info! " + defaultMsg);
                }

                @Override
                public void success(ActionInvocation invocation) {
                    // The fallback is needed so that a renderer sending empty values still updates
                    // the playing state rather than being ignored.
                    try {
                        super.success(invocation);
                    } catch (NullPointerException e) {
                        // Default parsing failed on null values; parse the output map tolerating null values
                        successSafe(invocation);
                    }
                }

                // Expects all three argument keys to be in the output map, since a missing key
                // throws here. Only their values may be null: a null state or status becomes
                // CUSTOM, and a null speed is passed on as is.
                private void successSafe(ActionInvocation invocation) {
                    Map outputMap = invocation.getOutputMap();

                    String currentTransportStateString =
                            (String) ((ActionArgumentValue) outputMap.get("CurrentTransportState")).getValue();
                    String currentTransportStatusString =
                            (String) ((ActionArgumentValue) outputMap.get("CurrentTransportStatus")).getValue();
                    String currentSpeedString =
                            (String) ((ActionArgumentValue) outputMap.get("CurrentSpeed")).getValue();
                    TransportState transportState = TransportState.CUSTOM;
                    if (currentTransportStateString != null) {
                        transportState = TransportState.valueOrCustomOf(currentTransportStateString);
                    }
                    TransportStatus transportStatus = TransportStatus.CUSTOM;
                    if (currentTransportStatusString != null) {
                        transportStatus = TransportStatus.valueOrCustomOf(currentTransportStatusString);
                    }

                    received(invocation, new TransportInfo(transportState, transportStatus, currentSpeedString));
                }
            });
        }
    }

    /**
     * The two requests run independently, so their results may arrive and be stored in either
     * order.
     */
    @Override
    public void updateFull() {
        updateTransportInfo();
        updatePosition();
    }

    /**
     * Ties polling to this player: each tick first checks that the control point exists and the
     * AVTransport service is found, and the first failed check ends polling until
     * startStateUpdater runs again.
     */
    private class RemotePlayerStatusUpdater extends RemotePlayerStateUpdater {

        public RemotePlayerStatusUpdater(Runnable runnable) {
            super(runnable);
        }

        @Override
        protected boolean isReady() {
            return (mControlPoint != null && getAVTransportService() != null);
        }

    }
}
