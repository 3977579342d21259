/*
 * Shows a seek bar over a time window that runs from a start time up to the present, and reports
 * where the user drops the thumb. create sets the window and starts a TimerHandler that ticks once
 * a second. Each tick, while the thumb rests at the right edge and is not being dragged, stretches
 * the window's end to now and keeps the thumb snapped right. getThumbTime maps thumb position to
 * time linearly. On release the listener gets that time and its distance from now, or zeros if the
 * thumb never left the right edge. release stops the ticks.
 */
package com.calvezo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SeekTimeBar extends AbstractTimeBar {
	private final TimerHandler mTimerHandler;
	private SeekThumbListener mListener;
	private long mStartedTime;
	
	public interface SeekThumbListener {
		public void onThumbStart();
		public void onThumbEnd(long seekPosition, long offset);
	}
	
	private final AbsThumbListener mAbsThumbListener = new AbsThumbListener() {
		@Override
		public void onThumbStart() {
			if (mListener != null) mListener.onThumbStart();
		}
		
		@Override
		public void onThumbEnd() {
			if (mListener != null) {
				// A thumb still at the right edge means "now", so it is reported as position 0 and
				// offset 0 rather than as a timestamp.
				long position = 0; 
				if (thumbMoved()) {
					position = getThumbTime();
				}
				mListener.onThumbEnd(position, getOffset(position));
			}
		}
	};
	
	public SeekTimeBar(Context context) {
		this(context, null);
	}

	public SeekTimeBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.seekTimeBarStyle);
	}
	
	public SeekTimeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// buffered and played bar aren't used in seek bar
		setShowBuffered(false);
		setShowPlayed(false);
		
		mTimerHandler = new TimerHandler(this); 
	}

	public SeekTimeBar create(long startedTime) {
		mStartedTime = startedTime;
		
		// The window runs from startedTime to now with no buffered part; the thumb is snapped
		// right here only if the bar already has a size, otherwise onLayout does it.
		setTime(startedTime, System.currentTimeMillis(), 0);
		
		// move thumb to right side
		if (mProgressBar.right > 0) {
			moveThumbRight();
		}
		
		// start clears any queued tick first, so calling create again does not double the tick
		// rate.
		if (mTimerHandler != null) mTimerHandler.start();
		return this;
	}
	
	public SeekTimeBar release() {
		if (mTimerHandler != null) mTimerHandler.stop();
		return this;
	}
	
	public SeekTimeBar setThumbListener(SeekThumbListener listener) {
		// The base class gets the internal adapter, which forwards to listener; a null listener
		// just silences the callbacks.
		super.setThumbListener(mAbsThumbListener);
		mListener = listener;
		return this;
	}
	
	/** Get time offset in seconds */
	public long getTimeOffset() {
		// Integer division truncates, so an offset of 59999 ms gives 59.
		return getOffset(thumbMoved() ? getThumbTime() : 0) / 1000;
	}

	@Override
	protected void setTime(long currentTime, long totalTime, int bufferedPercent) {
		long oldTotalTime = mTotalTime;
		super.setTime(currentTime, totalTime, bufferedPercent);
		// A new end time changes the scale, so the thumb is reset to the right edge, the live end.
		if (oldTotalTime != totalTime) {
			moveThumbRight();
		}
	}
	
	protected void setTime(long totalTime) {
		if (mTotalTime != totalTime) {
			setTime(mCurrentTime, totalTime, 0);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Zero means the thumb was never placed, for example when create ran before the bar had a
		// size.
		if (mThumbLeft == 0) {
			moveThumbRight();
		}
	}
	
	@Override
	protected void update() {
		invalidate();
	}

	@Override
	protected String stringForTime(long time) {
		String result;
		long timeInS = time / 1000;
		
		// Formats a timestamp as a time of day in the device's default time zone and drops
		// milliseconds; a value under one second prints 00:00:00.
		if (timeInS == 0) {
			long h = 0;
			long m = 0;
			long s = 0;
			
			result = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		} else {
			Date date = new Date(timeInS * 1000);  // in ms
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			
			final int hrs = calendar.get(Calendar.HOUR_OF_DAY);
			final int min = calendar.get(Calendar.MINUTE);
			final int sec = calendar.get(Calendar.SECOND);
		
			result = String.format(Locale.US, "%02d:%02d:%02d", hrs, min, sec);
		}
		
		return result;
	}

	@Override
	protected long getThumbTime() {
		double timeRelation = (mTotalTime - mCurrentTime) * 1.;
		
		long time;
		// An empty window yields 0, the same value callers treat as "thumb not moved".
		if (timeRelation == 0.0) {
			time = 0;
		} else {
			double progressRelation = (mThumbLeft + (getThumbWidth() / 2) - mProgressBar.left) * 1.;
			// Maps the thumb centre to time linearly: a window of 1000..61000 ms, bar left 0,
			// width 600 and centre at 300 give 60000 / 600 * 300 = 30000, plus 1000 = 31000.
			time = Double.valueOf(timeRelation / mProgressBar.width() * progressRelation).longValue();
			
			// since mTotalTime is a moving target we need to update it
			// as soon as user starts changing thumb position
			time += mCurrentTime;
		}
		
		return time;
	}

	@Override
	protected boolean onActionDown(int x, int y) {
		// replaces total time with current time,
		// so thumb will be positioned correctly
		if (mTotalTime > 0) {
			// Stretching the end to now before the drag lets the thumb reach the present moment.
			mTotalTime = System.currentTimeMillis();
		}
		
		return super.onActionDown(x, y);
	}

    /** 
     * Handles thumb end events.
     * @return returns true if the event was handled, false otherwise 
     */
	@Override
	protected boolean onActionUp(int x, int y) {
		boolean ret = super.onActionUp(x, y);
		// After a handled release, the window start is restored to the creation time.
		if (ret) {
			// we need to correctly position thumb when thumb 
			// was near current time range
			mCurrentTime = mStartedTime;
		}
		return ret;
	}

	private long getOffset(long offsetTime) {
		long result;
		if (offsetTime != 0) {
			// Distance from now in ms, whatever its sign; an offsetTime of 0 means no seek.
			result = Math.abs(offsetTime - System.currentTimeMillis()); 
		} else {
			result = 0;
		}
		
		return result;
	}

	private void moveThumbRight() {
		// move thumb to right side
		if (mProgressBar.right > 0) {
			// Puts the thumb centre exactly on the bar's right end, which is the position
			// thumbMoved tests for.
			mThumbLeft = mProgressBar.right - (getThumbWidth() / 2);
			invalidate();
		}
	}
	
	private boolean thumbMoved() {
		final long progress = mThumbLeft + (getThumbWidth() / 2) - mProgressBar.left;
		// Not moved only when the thumb centre sits exactly the bar's width from its left edge, as
		// moveThumbRight leaves it; one pixel off counts as moved.
		boolean moved = mProgressBar.width() != progress;
		return moved;
	}

	void onTimeTick() {
		// Skipped while dragging or once the user has picked a point, so the chosen time is not
		// rescaled under them.
		if (!mThumbMoving && !thumbMoved()) {
			setTime(System.currentTimeMillis());
		}
	}
	
	static class TimerHandler extends Handler {
		private static final int UPDATE_INTERVAL_MS = 1000;
		private boolean mEnabled = true;
		/**
		 * A weak reference, so queued tick messages don't keep the view reachable; ticks stop once
		 * it is collected.
		 */
		private final WeakReference<SeekTimeBar> mTimebar;
		
		public TimerHandler(SeekTimeBar timeBar) {
			mTimebar = new WeakReference<SeekTimeBar>(timeBar);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SeekTimeBar timeBar = mTimebar.get();
			if (mEnabled && timeBar != null) {
				timeBar.onTimeTick();
				// Reschedules itself; the chain ends when the handler is disabled or the view is
				// gone.
				sendTickQueue();
			}
		}
		
		private void sendTickQueue() {
			// The interval also serves as the message code.
			sendEmptyMessageDelayed(UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS);
		}
		
		public void start() {
			mEnabled = true;
			
			removeCallbacksAndMessages(null);
			sendTickQueue();
		}
		
		public void stop() {
			mEnabled = false;
			
			removeCallbacksAndMessages(null);
		}
	}
}
