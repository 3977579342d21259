package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.RecordingRequest;

/**
 * Books the marked part of a live channel. Result: the HttpResponse (402 when space is full).
 */
public class RecordRequestCommand implements ICommand {
    private final RecordingRequest mRequest;

    public RecordRequestCommand(RecordingRequest request) {
        mRequest = request;
    }

    @Override
    public Object run() {
        // As with RecordCommand, the caller checks the response status, where 402 means space is
        // full.
        return API.getInstance().record(mRequest);
    }
}
