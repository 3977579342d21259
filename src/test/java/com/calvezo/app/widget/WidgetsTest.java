/*
 * Exercises four widgets under Robolectric. They are the volume indicator's toast and listener,
 * the accordion that keeps one grid panel open, the factory that builds sized ad views from
 * banners registered on the API singleton, and the skip button's countdown driven by the main
 * looper's clock. Each test builds its own widget, so the tests share only the application context
 * and the API singleton's banner list.
 */
package com.calvezo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.widget.banner.BannerView;
import com.calvezo.app.widget.banner.DfpBannerFactory;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J5, J12, J13, J20: the volume toast, the ad banners, the accordion of grids, the ad skip button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The application context serves views that need no activity; the skip button test builds its
     * own activity.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void volumeIndicatorShowsTheLevelItIsGiven() {
        VolumeIndicator indicator = new VolumeIndicator(mContext);
        final List<Integer> levels = new ArrayList<Integer>();
        indicator.addListener(new VolumeIndicator.OnVolumeIndicatorChangeListener() {
            @Override
            public void onProgressChanged(VolumeIndicator volumeIndicator, int progress, boolean fromUser) {
                levels.add(progress);
            }
        });
        indicator.setMax(100);
        indicator.setProgress(40);
        // show() is what raises the toast, and ShadowToast records it so the seek bar inside the
        // toast's view can be read.
        indicator.show();

        Toast toast = ShadowToast.getLatestToast();
        SeekBar bar = (SeekBar) toast.getView().findViewById(R.id.remote_volume_progress);
        assertEquals(100, bar.getMax());
        assertEquals(40, bar.getProgress());
        // Only the last reported level is checked, so any earlier notifications, such as one
        // during setMax, don't affect the result.
        assertEquals(40, (int) levels.get(levels.size() - 1));
    }

    @Test
    public void accordionOpensOnePanelAtATimeOnAPhone() {
        AccordionGridView accordion = new AccordionGridView(mContext);
        String[] titles = {"Films", "Series", "Sport"};
        GridView[] grids = new GridView[titles.length];
        for (int i = 0; i < titles.length; i++) {
            grids[i] = new GridView(mContext);
            accordion.addPanel(titles[i], grids[i]);
        }
        // Of the freshly added panels only the first stays open; the rest are GONE.
        assertEquals(3, accordion.getPanelCount());
        assertEquals(View.VISIBLE, grids[0].getVisibility());
        assertEquals(View.GONE, grids[1].getVisibility());
        assertEquals(View.GONE, grids[2].getVisibility());

        // Each panel header is found by its title used as a view tag; clicking "Series" closes
        // "Films" and opens "Series".
        accordion.findViewWithTag("Series").performClick();
        assertEquals(View.GONE, grids[0].getVisibility());
        assertEquals(View.VISIBLE, grids[1].getVisibility());
        assertEquals(View.GONE, grids[2].getVisibility());
    }

    @Test
    public void dfpFactoryMakesAnAdViewPerConfiguredBanner() {
        DfpBannerFactory factory = new DfpBannerFactory(mContext);
        Banner header = new Banner("/1234/header", 320, 50, Banner.BannerType.HEADER);
        // The banner is registered on the API singleton's DFP list; the factory is expected to
        // read that list, so the banner appears in getBanners and the factory turns on.
        API.getInstance().getDfpBanners().addBanner(header);
        assertTrue(factory.isEnabled());
        assertTrue(factory.getBanners().contains(header));
        BannerView view = factory.createBannerView(header);
        PublisherAdView ad = (PublisherAdView) view.getChildAt(0);
        assertEquals("/1234/header", ad.getAdUnitId());
        float density = mContext.getResources().getDisplayMetrics().density;
        // Width and height are given in dp and converted to pixels. At density 1.5, 320 becomes
        // 480 and 50 becomes 75.
        assertEquals(Math.round(320 * density), ad.getLayoutParams().width);
        assertEquals(Math.round(50 * density), ad.getLayoutParams().height);
        // loadAd and destroy are called only to show they run on the built view without throwing.
        view.loadAd();
        view.destroy();
    }

    @Test
    public void skipButtonWaitsTheSecondsItsTagGives() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SkipButton button = new SkipButton(activity);
        activity.setContentView(button);
        // The tag carries the countdown in seconds and is set before the button becomes visible,
        // which is expected to start the countdown.
        button.setTag(3);
        button.setVisibility(View.VISIBLE);
        assertFalse(button.isEnabled());
        assertEquals(mContext.getString(R.string.ads_skip_in, 3), button.getText().toString());
        // After 2 of the 3 seconds the button stays disabled. One more second reaches zero,
        // enabling it and switching to the plain skip label.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(button.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(button.isEnabled());
        assertEquals(mContext.getString(R.string.ads_skip), button.getText().toString());
    }
}
