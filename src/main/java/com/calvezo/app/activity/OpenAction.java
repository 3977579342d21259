/*
 * Turns a VIEW intent's data URI into an action and a positive id. The URI host names the action,
 * and the path without its first character must parse as the integer id. A host that matches no
 * enum constant, ignoring case, becomes UNKNOWN while the raw host is kept.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public final class OpenAction {

    public enum Action {
        CHANNEL,
        TVGUIDE,
        UNKNOWN
    }

    private final Action mAction;
    private final String mUnknownAction;
    private final int mId;

    public OpenAction(String action, int id) {
        mUnknownAction = action;
        mAction = findAction(action);
        mId = id;
    }

    /**
     * Host "channel" with path "/42" gives CHANNEL and 42. A null intent, a non-VIEW action, a
     * missing host or path, path "/0" or path "/abc" all give null.
     */
    public static OpenAction from(Intent intent) {
        if (null == intent) return null;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        OpenAction a = null;
        Uri data = intent.getData();
        if (null != data) {
            String host = data.getHost();
            String path = data.getPath();
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
                try {
                    // The path is trimmed and its first character dropped; path "/" leaves an
                    // empty string, which throws NumberFormatException and so yields null.
                    int id = Integer.valueOf(path.trim().substring(1));
                    if (id > 0) {
                        a = new OpenAction(host, id);
                    }
                } catch (NumberFormatException ex) {
                    // just ignore
                }
            }
        }
        return a;
    }

    private Action findAction(String action) {
        Action a;
        try {
            // Locale.US keeps upper-casing independent of the device locale. Any failure,
            // including a null action, maps to UNKNOWN.
            a = Action.valueOf(action.toUpperCase(Locale.US));
        } catch (Exception ex) {
            a = Action.UNKNOWN;
        }
        return a;
    }

    public Action getAction() {
        return mAction;
    }

    public int getId() {
        return mId;
    }

    public String getUnknownAction() {
        return mUnknownAction;
    }

    @Override
    public String toString() {
        return "OpenAction {"
                + "action=" + mAction
                + ", id=" + mId 
                + ", rawAction=" + mUnknownAction
                + "}";
    }
}
