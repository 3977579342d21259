/*
 * Holds one volume and one mute flag, whatever channel name is passed; the volume starts at 50.
 */
package renderer;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;

/**
 * Part of the DLNA renderer stand-in: its RenderingControl service, holding the Master volume
 * (0 to 100) and mute.
 */
public class RendererRenderingControl extends AbstractAudioRenderingControl {

    private long mVolume = 50;
    private boolean mMute;

    public synchronized long getVolume() {
        return mVolume;
    }

    @Override
    public synchronized boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName)
            throws RenderingControlException {
        getChannel(channelName);
        return mMute;
    }

    @Override
    public synchronized void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute)
            throws RenderingControlException {
        getChannel(channelName);
        mMute = desiredMute;
    }

    @Override
    public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName)
            throws RenderingControlException {
        getChannel(channelName);
        return new UnsignedIntegerTwoBytes(mVolume);
    }

    @Override
    public synchronized void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
            UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
        getChannel(channelName);
        // Values above 100 are clamped to 100 instead of refused.
        mVolume = Math.min(100, desiredVolume.getValue());
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[] {Channel.Master};
    }
}
