/*
 * Holds one TV guide programme entry with start and end times in seconds, and turns them into
 * local Dates by subtracting Session.getDiffTime() and scaling to milliseconds. The display
 * helpers format those Dates as 12- or 24-hour text, picking the style from the device setting
 * read once in the constructor. The status checks compare the same shifted times with
 * Session.getUserTime(). The entry also stores list UI flags (expanded, separator) and a set of
 * images ordered by width, from which callers pick a size.
 */
package com.calvezo.app.api.model;

import android.text.format.DateFormat;

import com.calvezo.app.CalveZoTV;
import com.calvezo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

public class TVGuideItem {
	private int _channel_id;
	/**
	 * Day of month of the local start, computed once in the constructor from the default Calendar
	 * time zone.
	 */
	private int _date_of_month;
	private long _startDatetime;
	private long _endDatetime;
	private String _programme;
	private String _duration;
	private String _programme_name;
	private String _programme_description;
	
	private boolean _allow_dvr;
	
	private boolean _expanded;
	private boolean _separator;
	
	private boolean mIsTimeFormat24;
	
	/**
	 * Images are kept in ascending width; two images with the same width compare as equal, so
	 * addImage keeps only the first one of each width.
	 */
	private final TreeSet<TVGuideImage> mImages = new TreeSet<TVGuideImage>(new Comparator<TVGuideImage>() {
        @Override public int compare(TVGuideImage a1, TVGuideImage a2) {
            return Integer.valueOf(a1.getWidth()).compareTo(a2.getWidth());
        }
    });
	
	public TVGuideItem(String programme, int channelId, long startDatetime, long endDatetime, String duration, String programme_name, String programme_description, boolean allow_dvr) {
		_channel_id = channelId;
		_startDatetime = startDatetime;
		_endDatetime = endDatetime;
		// Must run after _startDatetime is set, because _getDateOfMonth reads it through
		// getLocalStart.
		_date_of_month = _getDateOfMonth();
		_programme = programme;
		_duration = duration;
		_programme_name = programme_name;
		_programme_description = programme_description;
		_allow_dvr = allow_dvr;
		
		_expanded = false;
		_separator = false;
		
		// Read once here, so a later change to the device's 24-hour setting does not affect this
		// item.
		mIsTimeFormat24 = DateFormat.is24HourFormat(CalveZoTV.getInstance());
	}
	
	public Date getLocalStart(){
		long startDatetime = _startDatetime - Session.getDiffTime();
		// The times are treated as seconds, so they are multiplied by 1000 for the millisecond
		// Date constructor.
		return new Date(startDatetime * 1000);
	}
	
	public Date getLocalEnd(){
		long endDatetime = _endDatetime - Session.getDiffTime();
		return new Date(endDatetime * 1000);
	}
	
	private int _getDateOfMonth() {
		Date startDatetime = getLocalStart();
		Calendar date = Calendar.getInstance();
		date.setTime(startDatetime);
		return date.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getChannelId() {
		return _channel_id;
	}
	
	public int getDateOfMonth() {
		return _date_of_month;
	}
	
	public long getStartDatetime() {
		return _startDatetime;
	}

	/** Gets in 12-hours format **/
	public String getStartTime() {
		Date localStart = getLocalStart();
		Calendar cal = Calendar.getInstance();
		cal.setTime(localStart);
		// Calendar.HOUR runs 0 to 11, so 0 is shown as 12; for example 00:05 becomes "12:05 AM"
		// and 13:30 becomes "1:30 PM".
		int hour = cal.get(Calendar.HOUR);
		if (hour == 0)
		        hour = 12;
		int minute = cal.get(Calendar.MINUTE);
		String ampm = "";
		// An AM_PM value of 1 is Calendar.PM.
		if(cal.get(Calendar.AM_PM) == 1)
		        ampm = "PM";
		else
		        ampm = "AM";
		
		return String.format("%d:%02d %s", hour, minute, ampm);
	}
	
	/** Get in 24-hour format **/
	public String getStartTime24() {
		Date localStart = getLocalStart();
		Calendar cal = Calendar.getInstance();
		cal.setTime(localStart);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		return String.format("%02d:%02d", hour, minute);
	}
	
	/** Gets in 12-hours format **/
	public String getEndTime() {
		Date localEnd = getLocalEnd();
		Calendar cal = Calendar.getInstance();
		cal.setTime(localEnd);
		int hour = cal.get(Calendar.HOUR);
		if (hour == 0)
		        hour = 12;
		int minute = cal.get(Calendar.MINUTE);
		String ampm = "";
		if(cal.get(Calendar.AM_PM) == 1)
		        ampm = "PM";
		else
		        ampm = "AM";

		return String.format("%d:%02d %s", hour, minute, ampm);
	}
	
	/** Get in 24-hour format **/
	public String getEndTime24() {
		Date localEnd = getLocalEnd();
		Calendar cal = Calendar.getInstance();
		cal.setTime(localEnd);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		return String.format("%02d:%02d", hour, minute);
	}
	
	public String getFullTimeString() {
		
		if (mIsTimeFormat24)
			return getStartTime24() + " - " + getEndTime24();
		else
			return getStartTime() + " - " + getEndTime();
		
	}
	
	public long getEndDatetime() {
		return _endDatetime;
	}
	
	public String getProgramme() {
		return _programme;
	}
	
	public String getDuration() {
		return _duration;
	}
	
	public String getProgrammeName() {
		return _programme_name;
	}
	
	public String getProgrammeDescription() {
		return _programme_description;
	}
	
	public boolean isAllowDvr() {
		return _allow_dvr;
	}
	
	public void setAllowDvr(boolean allow_dvr) {
		_allow_dvr = allow_dvr;
	}
	
	public boolean isExpanded() {
		return _expanded;
	}
	
	public void setExpanded(boolean expanded) {
		_expanded = expanded;
	}
	
	public boolean isSeparator() {
		return _separator;
	}
	
	public void setSeparator(boolean separator) {
		_separator = separator;
	}
	
	public String getSeparatorTitle() {
		// Formats in the default locale as the full weekday name and the day of month, for example
		// "Monday, 5".
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d");
		
		return dateFormat.format(getLocalStart());
	}
	
	public boolean isActive()
	{
		long userTime = Session.getUserTime();
		long startTime = getStartDatetime() - Session.getDiffTime();
		long endTime = getEndDatetime() - Session.getDiffTime();

		// Both bounds are inclusive, so the user time must be in the same seconds-based, shifted
		// scale as start and end.
		if (userTime >= startTime && userTime <= endTime) {
			return true;
		}
		return false;
	}

	public boolean isActual()
	{
		long userTime = Session.getUserTime();
		long endTime = getEndDatetime() - Session.getDiffTime();

		// True until the programme ends, so programmes that are running or still to come both
		// count.
		if (userTime < endTime) {
			return true;
		}
		return false;
	}

	public boolean isRecordVisible() {
		return isAllowDvr() && isActual();
	}

	public void addImage(final TVGuideImage image) {
		mImages.add(image);
	}
	
	/**
	 * Returns the narrowest image at least minWidth wide, otherwise the widest one, or null if
	 * there are none; for widths 100, 300 and 600, a minWidth of 250 gives 300 and 800 gives 600.
	 */
	public TVGuideImage getImage(final int minWidth) {
		if(!mImages.isEmpty()) {
			Log.d("Images:" + mImages);
			
			for(TVGuideImage i : mImages) {
				Log.d("Image:" + i);
				// return first match for min width
				if(i.getWidth() >= minWidth) {
					return i;
				}
			}
			
			return mImages.last();
		}
		
		return null;
	}

	public TVGuideImage getLargestImage() {
		TVGuideImage largest = null;
		
		if (!mImages.isEmpty())
		{
			for (TVGuideImage image : mImages)
			{
				if (image != null)
				{
					// The set is iterated in ascending width and ties go to the later image, so
					// the non-null result is the last image in the set.
					largest = largest == null ? image : image.getWidth() >= largest.getWidth() ? image : largest;
				}
			}
		}

		return largest;
	}
}
