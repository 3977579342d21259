/*
 * Checks several custom views under Robolectric by laying them out at 600 by 60 pixels and feeding
 * them synthetic touches at mid height. TimeBar and SeekTimebarView are tested for how they map
 * times to positions and what a drag reports, with their mProgressBar and thumb fields read
 * directly. QualitySwitcher, the roboto TextView and PagerSlidingTabStrip are built from attribute
 * sets or adapters and checked for listener calls, typefaces and tabs.
 */
package com.calvezo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvezo.app.widget.SeekTimebarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * J8-J10, J18: the time bars map times to thumb positions and back, the quality bar reports taps,
 * the roboto widgets take the font their attributes choose, the tab strip follows its pager.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The application context is shared by every view the tests build.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs followed by layout give each bar a fixed 600 by 60 frame, so its
     * progress rectangle exists before any touch or position check.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 60);
    }

    /**
     * Sends one single-pointer event at y=30, the vertical middle of the laid-out view. It returns
     * what onTouchEvent returned and recycles the event.
     */
    private static boolean touch(View view, int action, int x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 30, 0);
        boolean handled = view.onTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * Only the DOWN must be handled. The MOVE and UP results are ignored, and the UP at toX is
     * where the drag ends.
     */
    private static void drag(View view, int fromX, int toX) {
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, fromX));
        touch(view, MotionEvent.ACTION_MOVE, toX);
        touch(view, MotionEvent.ACTION_UP, toX);
    }

    @Test
    public void timeBarPlacesThumbAtTimeAndSeeksWhereItIsDropped() {
        TimeBar bar = new TimeBar(mContext);
        layout(bar);
        final List<Integer> seeks = new ArrayList<Integer>();
        bar.setThumbListener(new TimeBar.ThumbAdapter() {
            @Override
            public void onThumbEnd(int progress) {
                seeks.add(progress);
            }
        });
        // 30000 of 120000 is a quarter, so the thumb's centre must sit at left + width/4, within
        // one pixel.
        bar.setTime(30000, 120000, 50);
        int left = bar.mProgressBar.left;
        int width = bar.mProgressBar.width();
        assertEquals(left + width / 4, bar.mThumbLeft + bar.getThumbWidth() / 2, 1);

        drag(bar, left + width / 4, left + width * 3 / 4);
        assertEquals(1, seeks.size());
        // The drop at three quarters maps to 90000 of 120000. The tolerance is one pixel's worth
        // of time plus one, for example 241 ms when the width is 500.
        assertEquals(90000, seeks.get(0), 120000 / width + 1);

        // seeking off (live): the thumb does not move and nothing is reported
        bar.setSeekEnabled(false);
        // With seeking disabled, DOWN is not handled and onThumbEnd is not called again, so the
        // count stays 1.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, left + width * 3 / 4));
        assertEquals(1, seeks.size());
    }

    @Test
    public void seekPickerGivesSecondsBackFromNow() {
        SeekTimebarView bar = new SeekTimebarView(mContext);
        layout(bar);
        // The range starts one hour, 3600 seconds, before now.
        long startSeconds = System.currentTimeMillis() / 1000 - 3600;
        bar.create(startSeconds);
        assertEquals(0, bar.getTimeOffset());

        // the clock ticks move the end of the range; the thumb stays on "now"
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, bar.getTimeOffset());

        // Dragging from the right end to the centre covers half of the 3600-second range, about
        // 1800 seconds back, within 10 seconds.
        drag(bar, bar.mProgressBar.right, bar.mProgressBar.centerX());
        assertEquals(1800, bar.getTimeOffset(), 10);
        bar.release();
    }

    @Test
    public void qualitySwitcherReportsOnlyTheUsersChoice() {
        // The attribute values are given as plain strings.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lowText, "LOW")
                .addAttribute(R.attr.highText, "HIGH")
                .build();
        QualitySwitcher switcher = new QualitySwitcher(mContext, attrs);
        // A newly built switcher has the low button selected.
        assertTrue(switcher.isLowButtonSelected());
        assertEquals("HIGH", switcher.getButtonHighText().toString());
        final List<Integer> chosen = new ArrayList<Integer>();
        switcher.setOnChangeQualityListener(new QualitySwitcher.OnChangeQualityListener() {
            @Override
            public void onChangeQuality(int qualityId) {
                chosen.add(qualityId);
            }
        });

        // QualitySwitcher.HIGH serves both as the button's view id and as the quality id passed to
        // the listener.
        switcher.findViewById(QualitySwitcher.HIGH).performClick();
        assertEquals(1, chosen.size());
        assertEquals(QualitySwitcher.HIGH, (int) chosen.get(0));
        assertTrue(switcher.isHighButtonSelected());

        // Selecting low from code moves the selection without a listener call, so the count stays
        // 1.
        switcher.setButtonSelected(false);
        assertTrue(switcher.isLowButtonSelected());
        assertEquals(1, chosen.size());
    }

    @Test
    public void robotoWidgetsSetTheChosenFont() {
        android.widget.TextView regular = new com.calvezo.view.roboto.TextView(mContext);
        AttributeSet light = Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "roboto_light").build();
        android.widget.TextView lightView = new com.calvezo.view.roboto.TextView(mContext, light);
        // Two default instances have equal typefaces. The default typeface differs from the light
        // one and from Typeface.DEFAULT.
        assertEquals(regular.getTypeface(), new com.calvezo.view.roboto.TextView(mContext).getTypeface());
        assertFalse(regular.getTypeface().equals(lightView.getTypeface()));
        assertFalse(android.graphics.Typeface.DEFAULT.equals(regular.getTypeface()));
    }

    @Test
    public void tabStripShowsPageTitlesAndSelectsTheTappedPage() {
        android.support.v4.view.ViewPager pager = new android.support.v4.view.ViewPager(mContext);
        pager.setAdapter(new TitledPages("Info", "Episodes"));
        PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(mContext);
        tabs.setViewPager(pager);
        // The strip's first child holds one view per tab, in page order.
        android.view.ViewGroup strip = (android.view.ViewGroup) tabs.getChildAt(0);
        assertEquals("Episodes", ((android.widget.TextView) strip.getChildAt(1)).getText().toString());

        // Tapping the second tab moves the pager to page 1.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());

        // a new adapter on the pager brings its own tabs
        pager.setAdapter(new TitledPages("Films", "Series", "Sport"));
        // The same strip container now holds three tabs, so the tabs follow an adapter swap
        // without another setViewPager call.
        assertEquals(3, strip.getChildCount());
    }

    /**
     * A minimal adapter whose pages are just their titles and create no views. isViewFromObject
     * can return false because the tab strip reads only the count and the titles.
     */
    private static class TitledPages extends android.support.v4.view.PagerAdapter {
        private final String[] mTitles;

        TitledPages(String... titles) {
            mTitles = titles;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            return mTitles[position];
        }

        @Override
        public void destroyItem(android.view.ViewGroup container, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }
    }
}
