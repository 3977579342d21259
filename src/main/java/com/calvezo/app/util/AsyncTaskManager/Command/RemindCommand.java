package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Asks for the password to be mailed. Result: non-null when sent, null otherwise.
 */
public class RemindCommand implements ICommand {
    private final String mEmail;

    public RemindCommand(String email) {
        mEmail = email;
    }

    @Override
    public Object run() {
        // Returned as is; only null versus non-null tells whether the mail was sent.
        return API.getInstance().remind(mEmail);
    }
}
