package com.calvezo.app.util.AsyncTaskManager.Command;

import android.content.Context;
import android.text.TextUtils;

import com.calvezo.app.activity.helper.AccountHelper;
import com.calvezo.app.api.API;
import com.calvezo.app.model.AuthSetting;
import com.calvezo.util.Log;

/**
 * Opens the session when needed and loads the channel list. Given a context, it first logs back
 * in the user who chose to stay logged in.
 * Result: Map with "groups" → Vector&lt;Group&gt; and "channels" → Hashtable&lt;Integer, Channel&gt;,
 * or null.
 */
public class InitCommand implements ICommand {
    private final Context mContext;

    /**
     * Without a context there is no automatic login.
     */
    public InitCommand() {
        this(null);
    }

    public InitCommand(Context context) {
        mContext = context;
    }

    @Override
    public Object run() {
        try {
            API api = API.getInstance();
            // init runs only when the API is not available yet, so later runs reuse the session.
            if (!API.isAvailable()) {
                api.init();
            }
            // Logs in only when both the stored login and password are non-empty and stay-logged
            // is set. A refused login does not stop the channel load.
            if (mContext != null && !api.isLoggedIn()) {
                AuthSetting auth = AccountHelper.getAuthSetting(mContext);
                if (auth != null && auth.isStayLogged() && !TextUtils.isEmpty(auth.getLogin())
                        && !TextUtils.isEmpty(auth.getPassword())) {
                    api.login(auth.getLogin(), auth.getPassword());
                }
            }
            return api.getChannels();
        }
        catch (Exception e) {
            Log.d("InitCommand: " + e.getMessage());
            return null;
        }
    }
}
