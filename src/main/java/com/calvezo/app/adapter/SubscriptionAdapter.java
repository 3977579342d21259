/*
 * Shows a list of Subscription items as rows with title, price, period and a buy button whose look
 * follows each item's selector state. The constructor marks items the API reports as subscribed or
 * in the cart, then keeps the list. getView inflates or reuses a row and bindData fills it. A tap
 * on the buy button finds its item again from the row's hidden position text and passes it to the
 * SubscriptionsHelper of the activity given as Context.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.activity.helper.SubscriptionsHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.util.Log;

import java.util.List;

import org.joda.money.Money;

public class SubscriptionAdapter extends BaseAdapter {
	/**
	 * Selector states are stored on each Subscription and read back in updateSelectorState.
	 * SUBSCRIBED hides the buy button, and the other three choose its text, background and text
	 * color.
	 */
	private static final int SELECTOR_STATE_IN_SHOP = 1;
	private static final int SELECTOR_STATE_IN_CART = 2;
	private static final int SELECTOR_STATE_PROCESSING = 3;
	private static final int SELECTOR_STATE_SUBSCRIBED = 4;

	private final LayoutInflater mInflater;
	private final Context mContext;

	/**
	 * Holds the caller's list itself, so the states set by prepareSubscriptionState are written
	 * into the caller's Subscription objects.
	 */
	private List<Subscription> mData;

	public SubscriptionAdapter(Context context, List<Subscription> subscriptions) {
		mContext  = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		prepareSubscriptionState(subscriptions);

		mData = subscriptions;
	}

	/*
	 * Set initial subscription selector states
	 */
	private void prepareSubscriptionState(List<Subscription> subscriptions) {
		API api = API.getInstance();

		for(Subscription subscription : subscriptions)
		{
			if (subscription == null) continue;

			// Subscribed wins over in-cart. An item matching neither keeps whatever selector state
			// it already had.
			if (api.isUserSubscribed(subscription.getId()))
			{
				subscription.setSelectorState(SELECTOR_STATE_SUBSCRIBED);
			}
			else if (api.isSubscritionInCart(subscription))
			{
				subscription.setSelectorState(SELECTOR_STATE_IN_CART);
			}
		}
	}

	public List<Subscription> getData() {
		return mData;
	}

	@Override
	public Object getItem(int position) {
		// Position is not range checked, so an index outside the list throws from List.get.
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		SubscriptionViewHolder holder;

		// The click listener and view lookups are set up only when a row is inflated. Reused rows
		// take the holder from the tag and are only rebound.
		if (null == convertView) {
			view = mInflater.inflate(R.layout.subscriptions_item, parent, false);

			holder = new SubscriptionViewHolder();

			holder.position   = (TextView)   view.findViewById(R.id.subscriptions_item_position);
			holder.id         = (TextView)   view.findViewById(R.id.subscriptions_item_id);
			
			holder.layout     = (LinearLayout) view;
			holder.title      = (TextView)     view.findViewById(R.id.subscriptions_item_title);
			holder.currency   = (TextView)     view.findViewById(R.id.subscriptions_item_currency);
			holder.price      = (TextView)     view.findViewById(R.id.subscriptions_item_price);
			holder.period     = (TextView)     view.findViewById(R.id.subscriptions_item_period);
			holder.subscribed = (TextView)     view.findViewById(R.id.subscriptions_item_subscribed);
			holder.buy        = (Button)       view.findViewById(R.id.subscriptions_item_buy);

			if (null != holder.buy){
				// One listener per inflated row. Rows are reused, so it cannot keep a position and
				// instead recovers the item at click time from the row's position text.
				holder.buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View itemView) {
						// Walks from the button up two levels to the row, so the buy button must
						// sit inside a container that is a direct child of the row layout.
						View layout = (View)itemView.getParent().getParent();
						Subscription subscription = getSubscriptionByLayout(layout);
						if (subscription != null){
							onBuyButtonClick(subscription);
						}
					}
				});
			}

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (SubscriptionViewHolder) view.getTag();
		}

		bindData(holder, position);

		return view;
	}

	private Subscription getSubscriptionByLayout(View itemView)
	{
		int pos=-1;

		try
		{
			LinearLayout layout = (LinearLayout)itemView;
			TextView position = (TextView)layout.findViewById(R.id.subscriptions_item_position);
			// bindData rewrites this text on every bind, so it holds the row's current index. A
			// missing view, wrong view type or non-number lands in the catch and leaves pos at -1.
			pos = Integer.parseInt(position.getText().toString());
		}
		catch (Exception e)
		{
			Log.d("SubscriptionPacksAdapter: Cant get subscription from layout");
		}

		// A pos of -1 from a failed lookup returns null, and the click is then ignored.
		if (pos >= 0){
			Subscription subscription = (Subscription) getItem(pos);
			if (subscription != null){
				return subscription;
			}
		}

		return null;
	}

	/*
	 * Runs on subscription buy Button click
	 */
	private void onBuyButtonClick(Subscription subscription)
	{
		if (subscription == null) return;

		// The Context must be a SubscriptionsActivity. Its helper receives this adapter along with
		// the item and decides what the click does.
		SubscriptionsActivity activity = (SubscriptionsActivity) mContext;
		if (activity == null) return;

		SubscriptionsHelper helper = activity.getSubscriptionsHelper();
		if (helper == null) return;

		helper.onSubscriptionItemClick(this, subscription);
	}

	private void bindData(SubscriptionViewHolder holder, int position) {
		Subscription subscription = (Subscription) getItem(position);
		Money price = subscription.getPrice();

		if (null != holder.position){
			// Written on every bind so getSubscriptionByLayout maps a click on a reused row to the
			// current item.
			holder.position.setText(Integer.toString(position));
		}
		if (null != holder.id){
			holder.id.setText(Integer.toString(subscription.getId()));
		}

		if (null != holder.title){
			holder.title.setText(subscription.getTitle());
		}

		if (null != holder.currency){
			holder.currency.setText(price.getCurrencyUnit().getSymbol());
		}

		if (null != holder.price){
			holder.price.setText(price.getAmount().toPlainString());
		}

		if (null != holder.period) {
			String expirationPeriod = getExpirationPeriod(subscription.getExpirationPeriod());

			// An unrecognised period gives an empty string, and the period view then keeps its
			// previous text.
			if (!TextUtils.isEmpty(expirationPeriod)) {
				holder.period.setText(expirationPeriod);
			}
		}

		// Buy starts hidden. Below it is shown only for items the API does not report as
		// subscribed, and only when the layout has a subscribed view.
		if(null != holder.buy) holder.buy.setVisibility(View.GONE);

		if (null != holder.subscribed){
			
			holder.subscribed.setVisibility(View.GONE);
			
			API api = API.getInstance();
			if (api.isUserSubscribed(subscription.getId())){
				holder.subscribed.setVisibility(View.VISIBLE);
			}
			else if (holder.buy != null)
			{
				holder.buy.setVisibility(View.VISIBLE);
			}

		}

		// Runs last, so its visibility choice overrides the one above: SUBSCRIBED hides the button
		// and any other state shows it.
		if(null != holder.buy) updateSelectorState(holder.buy, subscription.getSelectorState());
	}

	private String getExpirationPeriod(long expirationPeriod) {
		String period = "";
		Resources res = mContext.getResources();

		// Only two values are recognised: 8760 equals 365 × 24 and 744 equals 31 × 24. Any other
		// value returns the empty string.
		if (expirationPeriod == 8760) {		// 1 year
			period = res.getQuantityString(R.plurals.year, 1);
		} else if (expirationPeriod == 744) {	// 1 month
			period = res.getQuantityString(R.plurals.month, 1);
		}

		return period;
	}
	
	/*
	 * Update Item "Buy" Button style for every selector state
	 */
	private void updateSelectorState(Button button, int selectorState)
	{
		if (selectorState == SELECTOR_STATE_SUBSCRIBED){
			button.setVisibility(View.GONE);
			return;
		}

		// A state outside the four constants leaves the button visible with whatever text and
		// background it last had.
		button.setVisibility(View.VISIBLE);

		if (selectorState == SELECTOR_STATE_IN_SHOP){
			button.setText(R.string.subscriptions_item_add);
			button.setBackgroundResource(R.drawable.subscription_buy_shop_background);
			button.setTextColor(Color.WHITE);
		}
		else if (selectorState == SELECTOR_STATE_IN_CART){
			button.setText(R.string.subscriptions_item_remove);
			button.setBackgroundResource(R.drawable.subscription_buy_cart_background);
			button.setTextColor(Color.WHITE);
		}
		else if (selectorState == SELECTOR_STATE_PROCESSING){
			button.setText(R.string.subscriptions_item_processing);
			button.setBackgroundResource(R.drawable.subscription_buy_processing_background);
			button.setTextColor(0xff999999);
		}
	}

	/**
	 * Cached on each row's tag so reused rows skip findViewById. A field is null when the layout
	 * lacks that view, which bindData checks.
	 */
	static class SubscriptionViewHolder {
		TextView position;
		TextView id;
		
		LinearLayout layout;
		TextView title;
		TextView currency;
		TextView price;
		TextView period;
		TextView subscribed;
		Button   buy;
	}

}
