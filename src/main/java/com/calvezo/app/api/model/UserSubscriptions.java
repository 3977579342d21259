/*
 * Records the subscription ids the user holds in three separate lists: general, common and
 * VOD-VOX. Each add method skips ids already present, and reset clears all three lists.
 * isSubscribed checks only the general list, while the two subscriber checks just test whether
 * their list is non-empty.
 */
package com.calvezo.app.api.model;

import java.util.Vector;

public class UserSubscriptions
{
	private Vector mSubscriptions;
	private Vector mCommonSubscriptions;
	private Vector mVodVoxSubscriptions;
	
	public UserSubscriptions() 
	{
		mSubscriptions = new Vector();
		mCommonSubscriptions = new Vector();
		mVodVoxSubscriptions = new Vector();
	}
	
	public void reset()
	{
		mSubscriptions.clear();
		mCommonSubscriptions.clear();
		mVodVoxSubscriptions.clear();
	}
	
	public void addSubscription(int subId)
	{
		// The int is autoboxed to Integer for both contains and add, so the duplicate check
		// compares values.
		if(!mSubscriptions.contains(subId))
		{
			mSubscriptions.add(subId);
		}
	}
	
	public void addCommonSubscription(int subId)
	{
		if(!mCommonSubscriptions.contains(subId))
		{
			mCommonSubscriptions.add(subId);
		}
	}
	
	public void addVodVoxSubscription(int subId)
	{
		if(!mVodVoxSubscriptions.contains(subId))
		{
			mVodVoxSubscriptions.add(subId);
		}
	}
	
	public boolean isSubscribed(int subId)
	{
		// Ids of zero or below are never reported as subscribed, even if they were added.
		return subId > 0 && mSubscriptions.contains(subId);
	}
	
	public boolean isCommonSubscriber()
	{
		return mCommonSubscriptions.size() > 0;
	}
	
	public boolean isVodVoxSubscriber()
	{
		return mVodVoxSubscriptions.size() > 0;
	}
	
	@Override public String toString()
	{
		// The trailing "Subscriber" flag reflects only the common list.
		return mSubscriptions.toString()+" | COMMON: "+mCommonSubscriptions.toString()+
				" | VOD-VOX: "+mVodVoxSubscriptions.toString()+" | Subscriber: "+isCommonSubscriber(); 
	}
}
