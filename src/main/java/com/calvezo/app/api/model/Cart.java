/*
 * Holds the set of subscriptions a user has picked and totals their prices as a joda-money amount.
 * Adds ignore duplicates by equals, so each subscription appears at most once, and getPrice takes
 * its currency from the first entry.
 */
package com.calvezo.app.api.model;

import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;

public class Cart {
	private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();
	
	public void reset(){
		mSubscriptions.clear();
	}
	
	public void addSubscription(Subscription subscription) {
		if (!mSubscriptions.contains(subscription)) {
			mSubscriptions.add(subscription);
		}
	}

	public void removeSubscription(Subscription subscription) {
		if (mSubscriptions.contains(subscription)) {
			mSubscriptions.remove(subscription);
		}
	}

	public boolean isSubscribed(Subscription subscription) {
	    return subscription != null && mSubscriptions.contains(subscription);
	}
	
	public boolean isEmpty(){
		return mSubscriptions.isEmpty();
	}
	
	/**
	 * Sums every non-null price in the first entry's currency, and an empty cart or a null first
	 * entry gives zero USD. A price that plus rejects, such as one in another currency, is logged
	 * and left out of the total.
	 */
	public Money getPrice() {
		Subscription subscription = null;
		try {
			if(!mSubscriptions.isEmpty()){
				subscription = mSubscriptions.iterator().next();
			}
		} catch (Exception e) {
			Log.d("Cant get first value from cart!");
		}
		Money result = null;
		if (subscription == null) {
			Log.d("Cart price: return default price!");
			return Money.of(CurrencyUnit.USD, 0.0);
		} else {
			result = Money.zero(subscription.getPrice().getCurrencyUnit());
		}

		for (Subscription s : mSubscriptions) {
			if (s == null)
				continue;
			try {
				result = result.plus(s.getPrice());
			} catch (Exception e) {
				Log.d("Cart get price: " + e.getMessage());
			}
		}
		return result;
	}

    @Override
    public String toString() {
        return mSubscriptions.toString();
    }
}
