package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' {@code RemoteMediaPlayer} (play-services-cast is not
 * served): controls the media of the stand-in cast device ({@link StandInCastDevice}). A command
 * succeeds once the client has joined the running receiver application and this player gets the
 * media namespace's messages (setMessageReceivedCallbacks); otherwise it fails (STATUS_FAILED).
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;

    private StandInCastDevice mDevice;

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return StandInCastDevice.MEDIA_NAMESPACE;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient apiClient) {
        return answer(deviceOf(apiClient) != null);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient apiClient, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        final StandInCastDevice device = deviceOf(apiClient);
        if (device != null) {
            device.load(mediaInfo, autoplay, playPosition);
        }
        return answer(device != null);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient apiClient) {
        final StandInCastDevice device = deviceOf(apiClient);
        return answer(device != null && device.play());
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient apiClient) {
        final StandInCastDevice device = deviceOf(apiClient);
        return answer(device != null && device.pause());
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient apiClient) {
        final StandInCastDevice device = deviceOf(apiClient);
        return answer(device != null && device.stop());
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient apiClient, long position, int resumeState) {
        final StandInCastDevice device = deviceOf(apiClient);
        return answer(device != null && device.seek(position, resumeState));
    }

    /**
     * The last media state of the device this player talked to, or null.
     */
    public MediaStatus getMediaStatus() {
        return mDevice == null ? null : mDevice.getMediaStatus();
    }

    public long getStreamDuration() {
        return mDevice == null ? 0 : mDevice.getDuration();
    }

    public long getApproximateStreamPosition() {
        return mDevice == null || mDevice.getMediaStatus() == null ? 0 : mDevice.getPosition();
    }

    /**
     * This ignores the message, unlike the library's player, which reads media status from it;
     * status here is read from the device.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // the stand-in device's state is read directly, no status messages come
    }

    private StandInCastDevice deviceOf(GoogleApiClient apiClient) {
        final CastClient client = CastClient.of(apiClient);
        if (!client.getDevice().isJoined(client) || client.getMessageReceivedCallbacks(getNamespace()) != this) {
            return null;
        }
        mDevice = client.getDevice();
        return mDevice;
    }

    private static PendingResult<MediaChannelResult> answer(boolean success) {
        return ReadyResult.media(new Status(success ? STATUS_SUCCEEDED : STATUS_FAILED));
    }

    /**
     * The result of a media command.
     */
    public interface MediaChannelResult extends Result {
    }
}
