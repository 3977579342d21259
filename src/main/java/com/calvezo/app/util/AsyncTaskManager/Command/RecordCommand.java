package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Books a programme of the TV guide. Result: the HttpResponse (402 when space is full).
 */
public class RecordCommand implements ICommand {
    private final int mChannelId;
    private final String mProgramme;
    /**
     * Passed on unchanged, in the unit the guide supplies.
     */
    private final long mStartDatetime;

    public RecordCommand(int channelId, String programme, long startDatetime) {
        mChannelId = channelId;
        mProgramme = programme;
        mStartDatetime = startDatetime;
    }

    @Override
    public Object run() {
        return API.getInstance().record(mChannelId, mProgramme, mStartDatetime);
    }
}
