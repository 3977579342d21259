/*
 * Models one subscription plan (identity, vendor, title, type, price, expiry period, buy link and
 * channel list) together with a selector state for the shop UI, plus static helpers that work on a
 * raw Vector of Subscription objects. Callers pass such a list to getSubscriptionById for a single
 * lookup, to getSubscriptionTypes to build the ordered, de-duplicated list of lowercase types, and
 * to getSubscriptionByType to fetch the plans of one of those types. Every helper casts each
 * element to Subscription, so the list must hold only Subscription objects.
 */
package com.calvezo.app.api.model;

import java.util.Locale;
import java.util.Vector;

import org.joda.money.Money;

public class Subscription
{	
	/**
	 * Values for mSelectorState; setSelectorState accepts any int without checking it against
	 * these.
	 */
	public static final  int STATE_SHOP 		= 1;
	public static final  int STATE_CART 		= 2;
	public static final  int STATE_PROCESSING 	= 3;
	public static final  int STATE_SUBSCRIBED 	= 4;
	                
	private int       mId;
	private int       mVendorId;
	private String    mTitle;
	private String    mDescription;
	private String    mType;
	private boolean   mState;
	private boolean   mVisibility;
	private int 	  mWeight;
	private Money 	  mPrice;
	private long 	  mExpirationPeriod;
	private String    mDivxBuyLink;
	private Vector    mChannels;
	/**
	 * Both constructors leave this at STATE_SHOP.
	 */
	private int       mSelectorState = STATE_SHOP;

	public Subscription()
	{
		// Only this constructor creates its own empty channel list; the full constructor stores
		// the Vector reference it is given, which may be null.
		mChannels = new Vector();
	}

	public Subscription(int id,        	        int vendorId,                 String title, String description, String type,
			            boolean state,          boolean visibility,           int weight,       Money price,       
			            long expirationPeriod,  String divxBuyLink,           Vector channels)

	{
		mId = id;
		mVendorId = vendorId;
		mTitle = title;
		mDescription = description;
		mType = type;
		mState = state;
		mVisibility = visibility;
		mWeight = weight;
		mPrice = price;
		mExpirationPeriod = expirationPeriod;
		mDivxBuyLink = divxBuyLink;
		mChannels = channels;
	}

	/**
	 * Returns the first element whose id matches, or null when none matches or the list is empty;
	 * the else branch clears the candidate so a loop that finishes without a break returns null.
	 */
	public static Subscription getSubscriptionById(int id, Vector subscriptions) {
		Subscription subscription = null;
		
		for(int i = 0; i < subscriptions.size(); i++) {
			subscription = (Subscription)subscriptions.get(i);
			if(subscription.getId() == id) {
				break;
			} else {
				subscription = null;
			}
		}
		
		return subscription;
	}
	
	/**
	 * Skips null and empty types, lowercases the rest with Locale.US so results do not depend on
	 * the device locale, and keeps only the first copy of each, in order of first appearance.
	 */
	public static Vector getSubscriptionTypes(Vector subscriptions) {
		Vector types = new Vector();
		
		for(int i = 0; i < subscriptions.size(); i++) {
			String type = ((Subscription)subscriptions.get(i)).getType();
			
			if(type != null && type.length() > 0) {
				String lowerType = type.toLowerCase(Locale.US);
				if(!types.contains(lowerType)) {
					types.add(lowerType);
				}
			}
		}
		
		sortSubscriptionTypes(types);
		
		return types;
	}
	
	/**
	 * Moves each sample entry that is present to the front, in sample order, so "common" ends
	 * first and "dvr" second; for example [sports, common, dvr] becomes [dvr, sports, common] and
	 * then [common, dvr, sports].
	 */
	private static void sortSubscriptionTypes(Vector types) {
		if(types != null && types.size() > 0) {
			Vector sample = new Vector();
			
			sample.add("dvr");
			sample.add("common");
			
			for(String s : (Vector<String>)sample) {
				if(types.contains(s)) {
					types.remove(s);
					types.add(0, s);
				}
			}
		}
	}
	
	/**
	 * Matching ignores case, so the lowercase values from getSubscriptionTypes find mixed-case
	 * types; a null type argument never matches and gives an empty list.
	 */
	public static Vector getSubscriptionByType(String type, Vector subscriptions) {
		Vector result = new Vector();
		Subscription s;
		
		for(int i = 0; i < subscriptions.size(); i++) {
			s = (Subscription)subscriptions.get(i);
			
			String typeVal = s.getType();
			
			if(typeVal != null && typeVal.equalsIgnoreCase(type)) {
				result.add(s);
			}
		}
		
		return result;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public int getVendorId()
	{
		return mVendorId;
	}
	
	public void setVendorId(int vendorId)
	{
		mVendorId = vendorId;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getDescription()
	{
		return mDescription;
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getType()
	{
		return mType;
	}
	
	public void setType(String type)
	{
		mType = type;
	}

	public boolean getState()
	{
		return mState;
	}
	
	public void setState(boolean state)
	{
		mState = state;
	}

	public boolean getVisibility()
	{
		return mVisibility;
	}
	
	public void setVisibility(boolean visibility)
	{
		mVisibility = visibility;
	}

	public int getWeight()
	{
		return mWeight;
	}
	
	public void setWeight(int weight)
	{
		mWeight = weight;
	}
	
	public Money getPrice()
	{
		return mPrice;
	}

	public void setPrice(Money price)
	{
		mPrice = price;
	}
	
	public long getExpirationPeriod()
	{
		return mExpirationPeriod;
	}
	
	public void setExpirationPeriod(long expirationPeriod)
	{
		mExpirationPeriod = expirationPeriod;
	}
	
	public String getDivxBuyLink()
	{
		return mDivxBuyLink;
	}
	
	public void setDivxBuyLink(String divxBuyLink)
	{
		mDivxBuyLink = divxBuyLink;
	}
	
	public Vector getChannels()
	{
		return mChannels;
	}
	
	public void setChannels(Vector channels)
	{
		mChannels = channels;
	}

	public int getAlacarteChannel()
	{
		// Returns the first channel unboxed, or 0 when the list is null, empty or starts with
		// null; a non-null first element must be an Integer or the cast throws.
		return mChannels != null && mChannels.size() > 0 && mChannels.get(0) != null ? (Integer)mChannels.get(0) : 0;
	}

	public int getSelectorState()
	{
		return mSelectorState;
	}
	
	public void setSelectorState(int state)
	{
		mSelectorState = state;
	}

	@Override public String toString()
	{
		// Produces, for example, "Sports Pack [sports]".
		return getTitle() + " [" + getType() + "]"; 
	}
}
