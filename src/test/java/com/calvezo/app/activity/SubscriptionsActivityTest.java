/*
 * Robolectric tests of the subscriptions screen. idleUntil checks a Condition up to 200 times,
 * sleeping 50 ms and draining the main looper between checks, then asserts it. start clears the
 * cached subscriptions in the app singleton, builds the screen, and waits for the list adapter.
 * clickBuy builds a row from the adapter and clicks its buy button. Tests cover a registered user
 * adding a pack and checking out, a logout made elsewhere, and a buy attempt while logged out.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.adapter.SubscriptionAdapter;
import com.calvezo.app.api.BackendCase;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.util.AsyncTaskManager.Command.LogoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** P1, P2: the packs are listed, one goes to the cart, the cart is checked out and the list reloaded; logged out, login comes first. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest extends BackendCase {

    private static void idleUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.met());
    }

    private interface Condition {
        boolean met();
    }

    private static SubscriptionsActivity start() throws InterruptedException {
        // Without this, packs and cart states cached by an earlier test would be shown instead of
        // a fresh fetch.
        CalveZoTV.getInstance().setSubscriptions(null);
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.subscriptions_list);
        idleUntil(new Condition() {
            public boolean met() {
                return list.getAdapter() != null;
            }
        });
        return activity;
    }

    private static void clickBuy(ListView list, int position) {
        // The row comes from the adapter with no view to reuse, so the click works even if the
        // ListView has not laid out its children yet.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.subscriptions_item_buy).performClick();
    }

    @Test
    public void aPackGoesToTheCartAndTheCartIsCheckedOut() throws Exception {
        run(new RegisterCommand(newEmail(), "secret1"));
        SubscriptionsActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.subscriptions_list);
        final SubscriptionAdapter adapter = (SubscriptionAdapter) list.getAdapter();
        assertEquals(3, adapter.getCount());
        Button checkout = (Button) activity.findViewById(R.id.subscriptions_checkout_button);
        assertEquals(View.GONE, checkout.getVisibility());

        final Subscription pack = (Subscription) adapter.getItem(1);
        clickBuy(list, 1);
        // The state is read straight after the click, before the server answers, so it is still
        // PROCESSING. It becomes CART only once the request completes.
        assertEquals(Subscription.STATE_PROCESSING, pack.getSelectorState());
        idleUntil(new Condition() {
            public boolean met() {
                return pack.getSelectorState() == Subscription.STATE_CART;
            }
        });
        assertEquals(View.VISIBLE, checkout.getVisibility());

        // a browser on the device opens the checkout page
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, web);
        checkout.performClick();
        final Intent[] page = new Intent[1];
        final SubscriptionsActivity screen = activity;
        idleUntil(new Condition() {
            public boolean met() {
                // getNextStartedActivity removes the intent it returns, so the first non-null one
                // is kept in page[0] across the later checks.
                page[0] = page[0] != null ? page[0] : shadowOf(screen).getNextStartedActivity();
                return page[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        assertTrue(page[0].getDataString(), page[0].getDataString().contains("/checkout?order="));

        // the list is loaded again: the order is unpaid and the cart empty, so the pack is back in the shop
        final ListView reloaded = list;
        idleUntil(new Condition() {
            public boolean met() {
                // A reload is detected by the list holding a different adapter object from the one
                // captured before checkout.
                return reloaded.getAdapter() != adapter;
            }
        });
        assertEquals(Subscription.STATE_SHOP, ((Subscription) list.getAdapter().getItem(1)).getSelectorState());
        assertEquals(View.GONE, checkout.getVisibility());
    }

    @Test
    public void afterALogoutOnAnotherScreenTheListShowsNoCart() throws Exception {
        run(new RegisterCommand(newEmail(), "secret1"));
        ListView list = (ListView) start().findViewById(R.id.subscriptions_list);
        final Subscription pack = (Subscription) list.getAdapter().getItem(1);
        clickBuy(list, 1);
        idleUntil(new Condition() {
            public boolean met() {
                return pack.getSelectorState() == Subscription.STATE_CART;
            }
        });

        // the drawer's Logout on another screen, then the drawer opens the subscriptions anew
        run(new LogoutCommand(mActivity));
        // The screen is built directly instead of through start, so the cached subscriptions are
        // not cleared, and the check below relies on the logout itself dropping the cart.
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        final ListView again = (ListView) activity.findViewById(R.id.subscriptions_list);
        idleUntil(new Condition() {
            public boolean met() {
                return again.getAdapter() != null;
            }
        });
        assertEquals(Subscription.STATE_SHOP, ((Subscription) again.getAdapter().getItem(1)).getSelectorState());
        assertEquals(View.GONE, activity.findViewById(R.id.subscriptions_checkout_button).getVisibility());
    }

    @Test
    public void aLoggedOutUserLogsInBeforeBuying() throws Exception {
        // No account is registered in this test, so the buy click finds nobody logged in.
        SubscriptionsActivity activity = start();
        clickBuy((ListView) activity.findViewById(R.id.subscriptions_list), 0);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra lets the login screen know it was opened for a purchase.
        assertTrue(login.getBooleanExtra("beforeSubscription", false));
    }
}
