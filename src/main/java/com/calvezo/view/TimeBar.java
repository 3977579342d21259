/*
 * A time bar that lets a caller listen for thumb drags and change the bar's time, buffering and
 * colours. setThumbListener registers an internal adapter with the base class. The adapter
 * forwards the drag start, and the thumb's time at drag end cast to int, to the caller's
 * ThumbListener. ThumbAdapter gives empty defaults, so callers override only the callbacks they
 * need.
 */
package com.calvezo.view;

import android.content.Context;
import android.util.AttributeSet;

public class TimeBar extends AbstractTimeBar {
	private ThumbListener mListener;
	
	public interface ThumbListener {
		public void onThumbStart();
		public void onThumbEnd(int progress);
	}
	
	public static class ThumbAdapter implements ThumbListener {
		@Override
		public void onThumbStart() {}

		@Override
		public void onThumbEnd(int progress) {}
	}
	
	private final AbsThumbListener mAbsThumbListener = new AbsThumbListener() {
		@Override
		public void onThumbStart() {
			if (mListener != null) mListener.onThumbStart();
		}
		
		@Override
		public void onThumbEnd() {
			// The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE wrap.
			if (mListener != null) mListener.onThumbEnd((int) getThumbTime());
		}
	};
	
	public TimeBar(Context context) {
		this(context, null);
	}

	public TimeBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.timeBarStyle);
	}
	
	public TimeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TimeBar setThumbListener(ThumbListener listener) {
		super.setThumbListener(mAbsThumbListener);
		mListener = listener;
		return this;
	}
	
	public TimeBar setSeekEnabled(boolean enabled) {
		// Turns dragging of the thumb on or off through the base class.
		super.setThumbMovable(enabled);
		return this;
	}

	@Override
	public void setTime(long currentTime, long totalTime, int bufferedPercent) {
		super.setTime(currentTime, totalTime, bufferedPercent);
	}
	
	@Override
	public void resetTime() {
		super.resetTime();
	}
	
	@Override
	public void setBufferedPercent(int bufferedPercent) {
		super.setBufferedPercent(bufferedPercent);
	}

	@Override
	public void setProgressColor(int color) {
		super.setProgressColor(color);
	}

	@Override
	public void setBufferedColor(int color) {
		super.setBufferedColor(color);
	}

	@Override
	public void setPlayedColor(int color) {
		super.setPlayedColor(color);
	}
}
