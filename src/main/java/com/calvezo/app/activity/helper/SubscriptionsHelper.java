package com.calvezo.app.activity.helper;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.adapter.SubscriptionAdapter;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.util.AsyncTaskManager.Command.CheckoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.SubscriptionsCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.SubscriptionsLoader;
import com.calvezo.util.AndroidUtils;
import com.calvezo.util.Log;

import java.util.Vector;

/**
 * The logic of the subscriptions screen: loads the packs (kept in {@link CalveZoTV}), lists them,
 * moves a pack between shop and cart through {@link SubscriptionsLoader} (showing it as
 * processing meanwhile) and checks the cart out. A logged-out user is sent to log in first.
 */
public class SubscriptionsHelper implements SubscriptionsLoader.SubscriptionCartAction {

    private static final String TAG = Log.makeLogTag(SubscriptionsHelper.class);

    /**
     * Request code of the login started from a pack click. The result comes back to the activity.
     */
    private static final int REQUEST_LOGIN = 3;

    private final SubscriptionsActivity mActivity;
    private final SubscriptionsLoader mLoader;
    private final ListView mListView;
    private final Button mCheckoutButton;
    private SubscriptionAdapter mAdapter;
    /**
     * The login state the kept packs (in CalveZoTV, shared by every screen) were loaded with; the
     * packs are loaded again when it changed.
     */
    private static boolean mLoadedLoggedIn;

    /**
     * Wires the list, its empty view and the checkout button from the activity's layout. Nothing
     * is loaded until show().
     */
    public SubscriptionsHelper(SubscriptionsActivity activity) {
        mActivity = activity;
        mLoader = new SubscriptionsLoader(activity, this);
        mListView = (ListView) activity.findViewById(R.id.subscriptions_list);
        mListView.setEmptyView(activity.findViewById(R.id.subscriptions_empty));
        mCheckoutButton = (Button) activity.findViewById(R.id.subscriptions_checkout_button);
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
    }

    /**
     * Shows the packs loaded before, or loads them when there are none or the user logged in or
     * out since.
     */
    public void show() {
        Vector<Subscription> subscriptions = CalveZoTV.getInstance().getSubscriptions();
        // Reloads when the login state differs, since the kept packs were loaded for the other
        // state.
        if (subscriptions == null || mLoadedLoggedIn != API.getInstance().isLoggedIn()) {
            update();
        } else if (mAdapter == null) {
            // Binds the kept packs only once. A later show() keeps the adapter that is already
            // set.
            bind(subscriptions);
        }
    }

    public void update() {
        Task task = new Task(new SubscriptionsCommand());
        task.setMessage(mActivity.getString(R.string.loading_subscriptions));
        mActivity.getAsyncTaskManager().setupTask(task);
    }

    @SuppressWarnings("unchecked")
    public void onSubscriptions(Task task) {
        Vector<Subscription> subscriptions = null;
        try {
            // A failed task and a null result both end in the toast below. The kept packs stay as
            // they were.
            subscriptions = (Vector<Subscription>) task.get();
        } catch (Exception e) {
            Log.w(TAG, "Subscriptions: " + e.getMessage());
        }
        if (subscriptions == null) {
            Toast.makeText(mActivity, R.string.api_error_subscriptions_message, Toast.LENGTH_LONG).show();
            return;
        }
        // The command returns the packs without keeping them.
        CalveZoTV.getInstance().setSubscriptions(subscriptions);
        // Recorded only after a successful load, so a reload that failed after a login change is
        // tried again on the next show().
        mLoadedLoggedIn = API.getInstance().isLoggedIn();
        bind(subscriptions);
    }

    public void onCheckout(Task task) {
        String url = null;
        try {
            url = (String) task.get();
        } catch (Exception e) {
            Log.w(TAG, "Checkout: " + e.getMessage());
        }
        if (url == null) {
            Toast.makeText(mActivity, R.string.api_error_checkout_message, Toast.LENGTH_LONG).show();
            return;
        }
        // The order is paid on the checkout page; the packs come back with their new state. The
        // reload is posted, since the task manager clears its task once this callback returns.
        AndroidUtils.openLink(mActivity, url);
        mListView.post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }

    public void onSubscriptionItemClick(SubscriptionAdapter adapter, Subscription subscription) {
        // Only a logged-in user can change the cart. Anyone else is sent to the login with
        // beforeSubscription set.
        if (!API.getInstance().isLoggedIn()) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            intent.putExtra("beforeSubscription", true);
            mActivity.startActivityForResult(intent, REQUEST_LOGIN);
            return;
        }
        if (subscription.getSelectorState() == Subscription.STATE_SHOP) {
            // Marked as processing before the request, so further clicks on the pack are ignored
            // and checkout stays disabled until onComplete().
            subscription.setSelectorState(Subscription.STATE_PROCESSING);
            mLoader.add(subscription);
        } else if (subscription.getSelectorState() == Subscription.STATE_CART) {
            subscription.setSelectorState(Subscription.STATE_PROCESSING);
            mLoader.remove(subscription);
        } else {
            // A pack being processed or already subscribed takes no click.
            return;
        }
        adapter.notifyDataSetChanged();
        updateCheckoutButton();
    }

    /**
     * A cart change ended: the pack goes to the cart or back to the shop, or stays where it was
     * when the server refused.
     */
    @Override
    public void onComplete(boolean result, int action, Subscription item) {
        // Add accepted gives cart, add refused gives shop, remove accepted gives shop, and remove
        // refused gives cart.
        boolean inCart = (action == SubscriptionsLoader.ACTION_ADD) == result;
        item.setSelectorState(inCart ? Subscription.STATE_CART : Subscription.STATE_SHOP);
        if (!result) {
            Toast.makeText(mActivity, R.string.api_error_cart_message, Toast.LENGTH_LONG).show();
        }
        // Null while the list was never bound. The pack's state is updated anyway.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        updateCheckoutButton();
    }

    private void checkout() {
        Task task = new Task(new CheckoutCommand());
        task.setMessage(mActivity.getString(R.string.subscriptions_checkout) + "...");
        mActivity.getAsyncTaskManager().setupTask(task);
    }

    private void bind(Vector<Subscription> subscriptions) {
        mAdapter = new SubscriptionAdapter(mActivity, subscriptions);
        mListView.setAdapter(mAdapter);
        updateCheckoutButton();
    }

    /**
     * Checkout is offered while some pack is in the cart and none is being processed.
     */
    private void updateCheckoutButton() {
        boolean inCart = false;
        boolean processing = false;
        if (mAdapter != null) {
            for (Subscription subscription : mAdapter.getData()) {
                // Null entries in the adapter's data are skipped.
                if (subscription == null) {
                    continue;
                }
                inCart |= subscription.getSelectorState() == Subscription.STATE_CART;
                processing |= subscription.getSelectorState() == Subscription.STATE_PROCESSING;
            }
        }
        mCheckoutButton.setVisibility(inCart ? View.VISIBLE : View.GONE);
        mCheckoutButton.setEnabled(!processing);
    }
}
