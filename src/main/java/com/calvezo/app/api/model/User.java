package com.calvezo.app.api.model;

/**
 * The logged-in account, or the error text of a refused registration.
 */
public class User {
    private final String mEmail;
    private final String mPlainPassword;
    private final String mError;
    /**
     * This is the only field that can change after construction.
     */
    private boolean mLocated;

    public User(String email, String plainPassword, boolean located) {
        this(email, plainPassword, located, null);
    }

    private User(String email, String plainPassword, boolean located, String error) {
        mEmail = email;
        mPlainPassword = plainPassword;
        mLocated = located;
        mError = error;
    }

    /**
     * A user that only carries the server's reason for refusing the request.
     */
    public static User createError(String error) {
        // A null reason becomes an empty string, so isError() stays true even when the server gave
        // no text.
        return new User(null, null, false, error != null ? error : "");
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * The password as typed, kept to log in again on a new session; null for a Facebook login.
     */
    public String getPlainPassword() {
        return mPlainPassword;
    }

    public boolean isError() {
        return mError != null;
    }

    public String getError() {
        return mError;
    }

    public boolean isLocated() {
        return mLocated;
    }

    public void setLocated(boolean located) {
        mLocated = located;
    }

    @Override
    public String toString() {
        // The error text or the email is printed; the password never is.
        return isError() ? "error: " + mError : mEmail;
    }
}
