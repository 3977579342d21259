/*
 * Checks Channel.isWatchable against parental-control settings kept in the default shared
 * preferences, with control off, then enabled with an allowed level of 2 and the violence filter
 * set, then disabled again.
 */
package com.calvezo.app.api.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calvezo.app.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Parental control blocks channels rated above the allowed level or in a blocked category. */
@RunWith(RobolectricTestRunner.class)
public class ChannelWatchableTest {

    /**
     * Bit 11, ORed into a channel's content rating: 1 | VIOLENCE is 2049, a low level plus this
     * flag.
     */
    private static final int VIOLENCE = 1 << 11;

    private static Channel channel(int contentRating) {
        return new Channel(1, contentRating, false, false, true, false, false,
                "1", "One", "one", null, null, null, null, null, null);
    }

    @Test
    public void aChannelAboveTheAllowedRatingOrInABlockedCategoryIsNotWatchable() {
        Context context = RuntimeEnvironment.getApplication();
        // The level and the filter are stored first but change nothing until enable is called, as
        // the next assertion shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pcContentFilter", "2").putBoolean("pcFilterViolence", true).commit();
        assertTrue(channel(4).isWatchable());

        Settings.getInstance().getParentalControl().enable(context, "pw");
        assertFalse(channel(4).isWatchable());
        // Level 1 alone is under the allowed 2, so only the violence bit can make this channel
        // unwatchable.
        assertFalse(channel(1 | VIOLENCE).isWatchable());
        assertTrue(channel(2).isWatchable());
        assertTrue(channel(0).isWatchable());

        Settings.getInstance().getParentalControl().disable(context);
        assertTrue(channel(4).isWatchable());
    }
}
