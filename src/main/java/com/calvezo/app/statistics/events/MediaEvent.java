package com.calvezo.app.statistics.events;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Dvr;

/**
 * Root of the media lifecycle events posted on the EventBus; subscribers pick the subclass they
 * handle by the parameter type of their onEvent method.
 */
public abstract class MediaEvent {

    /**
     * Carries no data; it only marks that playback has started.
     */
    public static class MediaStart extends MediaEvent {
        
    }

    /**
     * Carries no data; it only marks that playback has stopped.
     */
    public static class MediaStop extends MediaEvent {
        
    }
    
    /**
     * Event describing a media open.
     *
     * Keep in mind that this event sets no restrictions on media type, but it will be best to handle
     * specific open events of specific media types you want to track (for example, {@link
     * com.calvezo.app.statistics.events.MediaEvent.MediaOpen.ChannelOpen}).
     */
    public static class MediaOpen extends MediaEvent {
        
        // Issued when a VOD media is to be opened.
        public static final class VodOpen extends MediaOpen {

        }

        // Issued when a recording media is to be opened.
        public static final class RecordingOpen extends MediaOpen {

            private Dvr mRecording;

            /**
             * The recording is stored as given, with no null check; a null recording has to be
             * handled by whoever reads it.
             */
            public RecordingOpen(Dvr recording) {
                setRecording(recording);
            }

            public Dvr getRecording() {
                return mRecording;
            }

            public void setRecording(Dvr recording) {
                mRecording = recording;
            }
        }

        // Issued when a channel media is to be opened.
        public static final class ChannelOpen extends MediaOpen {

            private Channel mChannel;

            private ChannelInfo mChannelInfo;

            /**
             * Both arguments are stored as given and may be null; the channel persister then
             * records nothing for this event.
             */
            public ChannelOpen(Channel channel, ChannelInfo channelInfo) {
                setChannel(channel);
                setChannelInfo(channelInfo);
            }

            public Channel getChannel() {
                return mChannel;
            }

            public void setChannel(Channel channel) {
                mChannel = channel;
            }

            public ChannelInfo getChannelInfo() {
                return mChannelInfo;
            }

            public void setChannelInfo(ChannelInfo channelInfo) {
                mChannelInfo = channelInfo;
            }
        }

    }
}
