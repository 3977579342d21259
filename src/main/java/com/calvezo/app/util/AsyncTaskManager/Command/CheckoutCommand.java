package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Orders the packs in the cart. Result: the URL of the order's checkout page, or null.
 */
public class CheckoutCommand implements ICommand {

    @Override
    public Object run() {
        // No parameters: the order covers whatever the cart holds when this runs.
        return API.getInstance().checkout();
    }
}
