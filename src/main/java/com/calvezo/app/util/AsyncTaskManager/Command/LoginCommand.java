package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Logs in with e-mail and password. Result: the User, or null when refused.
 */
public class LoginCommand implements ICommand {
    private final String mEmail;
    private final String mPassword;

    public LoginCommand(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public Object run() {
        // Credentials are sent as given, with no trimming or empty check here.
        return API.getInstance().login(mEmail, mPassword);
    }
}
