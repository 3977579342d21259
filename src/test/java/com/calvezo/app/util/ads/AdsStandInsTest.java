/*
 * Each of the three ad providers reports itself disabled, yet play() returns true and calls the
 * listener's onComplete exactly once before play() returns.
 */
package com.calvezo.app.util.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad providers serve no ad and complete at once; off while the server sets no config. */
@RunWith(RobolectricTestRunner.class)
public class AdsStandInsTest {

    @Test
    public void providersCompleteAtOnce() {
        for (Ads ads : new Ads[] {new AdsSmartclipImpl(), new AdsBrightrollImpl(), new AdsMopubImpl()}) {
            // A fresh one-element array per provider lets the anonymous listener count its calls
            // without one provider's count passing another's check.
            final int[] completed = {0};
            ads.setListener(new AdsListener() {
                @Override
                public void onComplete() {
                    completed[0]++;
                }
            });
            assertFalse(ads.isEnabled());
            assertTrue(ads.play());
            assertEquals(1, completed[0]);
        }
    }
}
