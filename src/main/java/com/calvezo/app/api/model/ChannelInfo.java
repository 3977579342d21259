/*
 * Holds the playback details of one opened channel: description, high and low streams, timeouts,
 * recording settings and its guide. It also tracks a recording request against the time the object
 * was built. The full constructor stamps _startTime in device seconds, and getTimePosition
 * measures from that point, shifted back by the forward offset. startRecording and stopRecording
 * use that position to mark the request's start and stop.
 */
package com.calvezo.app.api.model;

public class ChannelInfo {
    private int _id;
    private long _watchTimeout;
    private String _description;
    private ChannelStream _streamHigh;
    private ChannelStream _streamLow;
    private boolean _hasTvguide;
    private boolean _isInteractive;
    private int _startTimeout;
    private String _startTimeoutMessage;
    private long _startTime;
    private boolean _isRecordable;
    private String _recordSlot;
    private long _minRecordTime;
    private TVGuide _tvguide;

    /**
     * Seconds subtracted from the current time when computing the position; set through
     * setForwardOffset.
     */
    private long mForwardOffset = 0;
    
    /**
     * Holds only the latest request, since startRecording replaces any earlier one.
     */
    private RecordingRequest mRecordingRequest;

    public ChannelInfo() {}

    public ChannelInfo(int id, String description, ChannelStream streamHigh, ChannelStream streamLow, long watchTimeout, boolean hasTvguide, boolean isInteractive, int startTimeout, String startTimeoutMessage, boolean isRecordable, String recordSlot, long minRecordTime, TVGuide tvguide) {
        this._id = id;
        this._description = description;
        this._streamHigh = streamHigh;
        this._streamLow = streamLow;
        this.setWatchTimeout(watchTimeout);
        this._hasTvguide = hasTvguide;
        this._isInteractive = isInteractive;
        this._startTimeout = startTimeout;
        this._startTimeoutMessage = startTimeoutMessage;
        // Device time in whole seconds, the zero point for getTimePosition.
        this._startTime = System.currentTimeMillis() / 1000;
        this._isRecordable = isRecordable;
        this._recordSlot = recordSlot;
        this._minRecordTime = minRecordTime;
        this._tvguide = tvguide;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }
    
    public TVGuide getTVGuide() {
        return _tvguide;
    }

    public void setTVGuide(TVGuide tvguide) {
        this._tvguide = tvguide;
    }

    public ChannelStream getStreamHigh() {
        return _streamHigh;
    }

    public void setStreamHigh(ChannelStream streamHigh) {
        this._streamHigh = streamHigh;
    }

    public ChannelStream getStreamLow() {
        return _streamLow;
    }

    public void setStreamLow(ChannelStream streamLow) {
        this._streamLow = streamLow;
    }

    public long getWatchTimeout() {
        return _watchTimeout;
    }

    public void setWatchTimeout(long watchTimeout) {
        // Negative timeouts are clamped to 0, and the constructor goes through this setter so the
        // rule holds there too.
        this._watchTimeout = (watchTimeout < 0) ? 0 : watchTimeout;
    }

    public boolean isRecordable() {
        return _isRecordable;
    }

    public boolean isHasTvguide() {
        return _hasTvguide;
    }

    public void setHasTvguide(boolean hasTvguide) {
        this._hasTvguide = hasTvguide;
    }

    public boolean isInteractive() {
        return _isInteractive;
    }

    public void setInteractive(boolean isInteractive) {
        this._isInteractive = isInteractive;
    }
    
    public boolean isSeekable(String calvezo_url) {
        // Looks only at the given URL, not at this object's streams. It is true when the URL
        // contains &sm=t and false for null or empty.
        return (calvezo_url != null && calvezo_url.length() > 0) ? calvezo_url.contains("&sm=t") : false;
    }
    
    public boolean isLocal() {
        int timeout = getStartTimeout();
        String message = getStartTimeoutMessage();
        // Both a positive timeout and a non-empty message are required.
        return (timeout > 0) && (message != null && message.length() > 0);
    }

	public int getStartTimeout() {
		return _startTimeout;
	}

	public void setStartTimeout(int startTimeout) {
		this._startTimeout = startTimeout;
	}

	public String getStartTimeoutMessage() {
		return _startTimeoutMessage;
	}

	public void setStartTimeoutMessage(String s) {
	    this._startTimeoutMessage = s;
	}

	public long getStartTime() {
		return _startTime;
	}
	
	public void setForwardOffset(long offset) {
	    this.mForwardOffset = offset;
	}
	
	public long getForwardOffset() {
	    return mForwardOffset;
	}
	
	public void startRecording() {
	    // The request uses the slot and minimum record time given to the constructor.
	    mRecordingRequest = new RecordingRequest(_recordSlot, _minRecordTime);
	    mRecordingRequest.setStartTime(getTimePosition());
	}
	
	public void stopRecording() {
	    // Without a prior startRecording there is no request, and nothing is stopped.
	    if(mRecordingRequest != null) {
	        mRecordingRequest.setStopTime(getTimePosition());
	    }
	}
	
	private long getTimePosition() {
	    // Example: _startTime 1000, now 1300 and forward offset 60 give |(1300 - 60) - 1000| = 240
	    // seconds. The absolute value keeps the result non-negative when the offset reaches past
	    // the start.
	    return Math.abs(((System.currentTimeMillis() / 1000) - getForwardOffset()) - _startTime);
	}
	
	public RecordingRequest getLastRecording() {
	    return mRecordingRequest;
	}
}
