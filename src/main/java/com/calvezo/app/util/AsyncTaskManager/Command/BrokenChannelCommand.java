package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Reports a stream that does not play. Result: Boolean, true when the report was taken.
 */
public class BrokenChannelCommand implements ICommand {
    /**
     * The fields are final, so the command can be built on one thread and run on another.
     */
    private final int mChannelId;
    private final String mStreamUrl;
    private final String mQuality;

    public BrokenChannelCommand(int channelId, String streamUrl, String quality) {
        mChannelId = channelId;
        mStreamUrl = streamUrl;
        mQuality = quality;
    }

    @Override
    public Object run() {
        return API.getInstance().reportBrokenChannel(mChannelId, mStreamUrl, mQuality);
    }
}
