package com.calvezo.app.model;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Parental control as Settings reads it from the default preferences. The allowed content rating
 * is in the scale of the channels' content rating: the low bits hold the allowed level, bits 8 to
 * 13 the blocked categories.
 */
public class ParentalControlSettings {

    /**
     * Category bits start at bit 8 so they never overlap the level, which getAllowedContentRating
     * keeps to the low seven bits.
     */
    public static final int FILTER_SEX = 1 << 8;
    public static final int FILTER_DRUGS = 1 << 9;
    public static final int FILTER_NUDITY = 1 << 10;
    public static final int FILTER_VIOLENCE = 1 << 11;
    public static final int FILTER_PREJUDICE = 1 << 12;
    public static final int FILTER_LANGUAGE = 1 << 13;

    private boolean mEnabled;
    private String mPassword;
    private int mContentFilter;
    private int mFilters;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setContentFilter(int contentFilter) {
        mContentFilter = contentFilter;
    }

    public void setFilterSex(boolean filter) {
        setFilter(FILTER_SEX, filter);
    }

    public void setFilterDrugs(boolean filter) {
        setFilter(FILTER_DRUGS, filter);
    }

    public void setFilterNudity(boolean filter) {
        setFilter(FILTER_NUDITY, filter);
    }

    public void setFilterViolence(boolean filter) {
        setFilter(FILTER_VIOLENCE, filter);
    }

    public void setFilterPrejudice(boolean filter) {
        setFilter(FILTER_PREJUDICE, filter);
    }

    public void setFilterLanguage(boolean filter) {
        setFilter(FILTER_LANGUAGE, filter);
    }

    private void setFilter(int bit, boolean filter) {
        // Sets or clears one bit and leaves the others. Example: 0x100 with FILTER_DRUGS turned on
        // becomes 0x300.
        mFilters = filter ? (mFilters | bit) : (mFilters & ~bit);
    }

    /**
     * 0 (no restriction) while parental control is off; otherwise the allowed level in the low
     * seven bits and the blocked categories above them.
     */
    public int getAllowedContentRating() {
        if (!mEnabled) {
            return 0;
        }
        // Example: level 3 with sex and language blocked gives 3 | 0x100 | 0x2000 = 0x2103. A
        // level above 127 loses its high bits.
        return (mContentFilter & 127) | mFilters;
    }

    public void enable(Context context, String password) {
        // commit() writes synchronously, so the preferences are stored before the fields change.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pcEnabled", true)
                .putString("pcPassword", password)
                .commit();
        mEnabled = true;
        mPassword = password;
    }

    public void disable(Context context) {
        // Only the flag is cleared; the stored password stays.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pcEnabled", false)
                .commit();
        mEnabled = false;
    }
}
