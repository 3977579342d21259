package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Loads the TV guide of a channel. Result: the TVGuide, or null.
 */
public class TVGuideCommand implements ICommand {
    /**
     * Fixed at construction, so one command loads one channel's guide.
     */
    private final int mChannelId;

    public TVGuideCommand(int channelId) {
        mChannelId = channelId;
    }

    @Override
    public Object run() {
        return API.getInstance().getTVGuide(mChannelId);
    }
}
