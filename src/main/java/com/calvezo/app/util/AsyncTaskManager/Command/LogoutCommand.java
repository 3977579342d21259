package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.model.AuthSetting;

/**
 * Logs out, and forgets the stored password so the next start does not log back in.
 * Result: Boolean.TRUE.
 */
public class LogoutCommand implements ICommand {
    private final Context mContext;

    public LogoutCommand(Context context) {
        mContext = context;
    }

    @Override
    public Object run() {
        // Logs out on the server first, then clears the stored settings.
        API.getInstance().logout();
        AuthSetting auth = AccountHelper.getAuthSetting(mContext);
        if (auth != null) {
            // The login is kept. The empty password and false stay-logged mean InitCommand no
            // longer logs back in.
            AccountHelper.setAuthSetting(auth.getLogin(), "", false);
            AccountHelper.saveAuth(mContext);
        }
        return Boolean.TRUE;
    }
}
