package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Loads the subscription packs, with the user's subscriptions and cart. Result:
 * Vector&lt;Subscription&gt;, or null.
 */
public class SubscriptionsCommand implements ICommand {

    @Override
    public Object run() {
        // Holds no state, so the same instance may be run again.
        return API.getInstance().getSubscriptions();
    }
}
