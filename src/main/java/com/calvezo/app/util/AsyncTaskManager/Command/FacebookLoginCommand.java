package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Logs in with a Facebook access token. Result: the User, or null when refused.
 */
public class FacebookLoginCommand implements ICommand {
    private final String mToken;

    public FacebookLoginCommand(String token) {
        mToken = token;
    }

    @Override
    public Object run() {
        // The token is passed as given. A refusal comes back as null, not as an exception.
        return API.getInstance().facebookLogin(mToken);
    }
}
