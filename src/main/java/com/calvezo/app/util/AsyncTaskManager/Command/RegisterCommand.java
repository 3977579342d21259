package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Registers an account, which ends logged in. Result: the User; on refusal a User whose
 * getError() tells why.
 */
public class RegisterCommand implements ICommand {
    private final String mEmail;
    private final String mPassword;

    public RegisterCommand(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public Object run() {
        // Returns the API's answer as is; the caller casts the Object back to a User.
        return API.getInstance().register(mEmail, mPassword);
    }
}
