package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Loads what playing a channel needs. Result: the ChannelInfo, or null.
 */
public class ChannelInfoCommand implements ICommand {
    private final int mChannelId;
    private final String mQuality;

    /**
     * @param quality "low" or "high"
     */
    public ChannelInfoCommand(int channelId, String quality) {
        mChannelId = channelId;
        mQuality = quality;
    }

    @Override
    public Object run() {
        // quality is passed through unchecked; any other value reaches the API as it is.
        return API.getInstance().getChannelInfo(mChannelId, mQuality);
    }
}
