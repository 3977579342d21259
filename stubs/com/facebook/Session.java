package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calvezo.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 {@code Session} (the SDK is a sign-in service that can't be
 * had here). Opening a session for read signs in at once, without a login screen: OPENING, then
 * (on the main thread) OPENED with the access token of the string resource
 * {@code facebook_stand_in_token}, which the backend stand-in knows. As in the SDK, the token is
 * cached, so a new session starts as CREATED_TOKEN_LOADED and opens without UI; the state
 * callbacks run on the main thread; {@link #closeAndClearTokenInformation()} forgets the token.
 */
public class Session {
    private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";

    private static Session sActiveSession;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;
    private String mAccessToken;
    private List<String> mPermissions = Collections.emptyList();

    public Session(Context currentContext) {
        mContext = currentContext.getApplicationContext() == null ? currentContext : currentContext.getApplicationContext();
        mAccessToken = getTokenCache().getString(TOKEN_KEY, null);
        mState = mAccessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Makes the session the active one; as in the SDK, the one it replaces is closed.
     */
    public static void setActiveSession(Session session) {
        if (session != sActiveSession) {
            final Session oldSession = sActiveSession;
            sActiveSession = session;
            if (oldSession != null) {
                oldSession.close();
            }
        }
    }

    /**
     * Opens a new active session if a token is cached or the login UI is allowed; null otherwise.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        final Session session = new Session(activity);
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public final SessionState getState() {
        return mState;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Signs in: from CREATED through OPENING, from CREATED_TOKEN_LOADED straight to OPENED.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
        }
        if (openRequest != null) {
            // In this stub the permissions are only kept for toString; the SDK asks the user to
            // grant them at login.
            mPermissions = openRequest.mPermissions;
            if (openRequest.mCallback != null) {
                addCallback(openRequest.mCallback);
            }
        }
        if (mState == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
            return;
        }
        setState(SessionState.OPENING, null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState == SessionState.OPENING) {
                    mAccessToken = mContext.getString(R.string.facebook_stand_in_token);
                    getTokenCache().edit().putString(TOKEN_KEY, mAccessToken).apply();
                    setState(SessionState.OPENED, null);
                }
            }
        });
    }

    /**
     * No login activity is started, so no result is this session's.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public final void close() {
        switch (mState) {
            case CREATED:
            case OPENING:
                setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
                break;
            case CREATED_TOKEN_LOADED:
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                setState(SessionState.CLOSED, null);
                break;
            default:
                break;
        }
    }

    public final void closeAndClearTokenInformation() {
        getTokenCache().edit().clear().apply();
        close();
    }

    private SharedPreferences getTokenCache() {
        return mContext.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state:" + mState + ", token:" + (mAccessToken == null ? "null" : "ACCESS_TOKEN_REMOVED")
                + ", permissions:" + mPermissions + "}";
    }

    /**
     * Hears of the session's state changes.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /**
     * What to open a session with: permissions and a callback.
     */
    public static final class OpenRequest {
        private List<String> mPermissions = Collections.emptyList();
        private StatusCallback mCallback;

        /**
         * The activity is ignored here; in the SDK it starts the login screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            mCallback = statusCallback;
            return this;
        }
    }
}
