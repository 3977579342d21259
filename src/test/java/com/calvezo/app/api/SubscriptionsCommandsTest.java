/*
 * Takes a new user through the subscription cart. It loads three packs, adds, removes and re-adds
 * pack 2 through SubscriptionsLoader, checks out, and sees the pack count as subscribed only after
 * the server marks it paid. Loader callbacks set mDone, and idleUntil waits for each one.
 */
package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.util.AsyncTaskManager.Command.CheckoutCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.RegisterCommand;
import com.calvezo.app.util.AsyncTaskManager.Command.SubscriptionsCommand;
import com.calvezo.app.util.SubscriptionsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import backend.BackendServer;

/** P1, P2: subscription packs, the cart and checkout on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsCommandsTest extends BackendCase {
    /**
     * Reset to false before each loader call, so idleUntil waits for that call and not an earlier
     * one.
     */
    private final boolean[] mDone = new boolean[1];

    @Test
    @SuppressWarnings("unchecked")
    public void cartAddAndRemoveAndCheckoutLeavesThePackUnpaid() throws Exception {
        String email = newEmail();
        run(new RegisterCommand(email, "secret1"));
        Vector<Subscription> packs = (Vector<Subscription>) run(new SubscriptionsCommand());
        assertEquals(3, packs.size());
        Subscription dvr = Subscription.getSubscriptionById(2, packs);
        // toPlainString gives the amount without exponent notation, so it compares as the text
        // 2.99.
        assertEquals("2.99", dvr.getPrice().getAmount().toPlainString());

        SubscriptionsLoader loader = new SubscriptionsLoader(mActivity, new SubscriptionsLoader.SubscriptionCartAction() {
            @Override
            public void onComplete(boolean result, int action, Subscription item) {
                mDone[0] = result;
            }
        });
        loader.add(dvr);
        idleUntil(mDone);
        assertTrue(API.getInstance().isSubscritionInCart(dvr));
        mDone[0] = false;
        loader.remove(dvr);
        idleUntil(mDone);
        assertFalse(API.getInstance().isSubscritionInCart(dvr));
        mDone[0] = false;
        loader.add(dvr);
        idleUntil(mDone);

        String checkout = (String) run(new CheckoutCommand());
        assertTrue(checkout, checkout.contains("/checkout?order="));
        // After checkout and a reload, pack 2 is neither subscribed nor in the cart, so checking
        // out alone does not make it paid.
        packs = (Vector<Subscription>) run(new SubscriptionsCommand());
        assertFalse(API.getInstance().isUserSubscribed(2));
        assertFalse(API.getInstance().isSubscritionInCart(Subscription.getSubscriptionById(2, packs)));

        // Only after the server marks the pack paid and the packs are reloaded does
        // isUserSubscribed report true.
        BackendServer.markPaid(email, 2);
        run(new SubscriptionsCommand());
        assertTrue(API.getInstance().isUserSubscribed(2));
    }
}
