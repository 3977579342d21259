/*
 * Builds a four-item guide on channel 7 with times relative to the current second: one that ended
 * an hour ago, one on air, one next with recording disallowed, and one later. The listener stores
 * each click in mClicks. Rows are read through position, which searches the adapter by identity,
 * so the tests do not depend on which index each item takes.
 */
package com.calvezo.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.calvezo.app.R;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The guide marks the programme on now and offers recording only where it may. */
@RunWith(RobolectricTestRunner.class)
public class TvguideAdapterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Gets the listener's calls in order: the item itself for a record click, and the string
     * "play" for a play click.
     */
    private final List<Object> mClicks = new ArrayList<Object>();
    private TVGuideItem mPast;
    private TVGuideItem mNow;
    private TVGuideItem mNextNoDvr;
    private TVGuideItem mLater;
    private TvguideAdapter mAdapter;

    @Before
    public void setUp() {
        // Guide times are in seconds, so the milliseconds are divided by 1000. mNow runs from ten
        // minutes before now to ten minutes after, so it is the item on air.
        long now = System.currentTimeMillis() / 1000;
        mPast = new TVGuideItem("p1", 7, now - 7200, now - 3600, "60 min", "Morning news", "<b>News</b>", true);
        mNow = new TVGuideItem("p2", 7, now - 600, now + 600, "20 min", "Weather", "Sun", true);
        mNextNoDvr = new TVGuideItem("p3", 7, now + 600, now + 1800, "20 min", "Film", "Licensed", false);
        mLater = new TVGuideItem("p4", 7, now + 1800, now + 3600, "30 min", "Sport", "Goals", true);
        TVGuide guide = new TVGuide();
        guide.addItem(mPast);
        guide.addItem(mNow);
        guide.addItem(mNextNoDvr);
        guide.addItem(mLater);
        mAdapter = new TvguideAdapter(mContext, guide).setOnTvguideClickListener(new TvguideAdapter.OnTvguideClickListener() {
            @Override
            public void onRecord(TVGuideItem entry) {
                mClicks.add(entry);
            }

            @Override
            public void onPlay() {
                mClicks.add("play");
            }
        });
    }

    /**
     * Compares by reference, not equals. If the adapter does not hold the item, it fails with the
     * programme name as the message.
     */
    private int position(TVGuideItem item) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i) == item) {
                return i;
            }
        }
        throw new AssertionError(item.getProgrammeName());
    }

    private View row(TVGuideItem item, int id) {
        // Inflates a fresh row for the item with nothing to reuse, and returns its child with the
        // given id.
        return mAdapter.getView(position(item), null, new FrameLayout(mContext)).findViewById(id);
    }

    @Test
    public void marksTheProgrammeOnNowAndPlaysIt() {
        assertEquals(position(mNow), mAdapter.getActiveProgram());
        assertEquals(View.VISIBLE, row(mNow, R.id.tvguide_onnow_text).getVisibility());
        assertEquals(View.GONE, row(mPast, R.id.tvguide_onnow_text).getVisibility());

        // After the past item is toggled, its row still hides the play button. Once the on-air
        // item is toggled, the past item reports itself as not expanded.
        mAdapter.toggle(position(mPast));
        assertEquals(View.GONE, row(mPast, R.id.tvguide_play_button).getVisibility());
        mAdapter.toggle(position(mNow));
        assertEquals(false, mPast.isExpanded());
        row(mNow, R.id.tvguide_play_button).performClick();
        assertEquals("play", mClicks.get(0));
    }

    @Test
    public void offersRecordingOnlyWhereTheGuideAllowsIt() {
        // Record is hidden for the programme that has ended and for the one built with a false
        // flag, and shown for the one on air.
        assertEquals(View.GONE, row(mPast, R.id.tvguide_record_button).getVisibility());
        assertEquals(View.VISIBLE, row(mNow, R.id.tvguide_record_button).getVisibility());
        assertEquals(View.GONE, row(mNextNoDvr, R.id.tvguide_record_button).getVisibility());

        row(mLater, R.id.tvguide_record_button).performClick();
        assertSame(mLater, mClicks.get(0));
        // After disableRecord, a newly built row for the later item hides its record button.
        mAdapter.disableRecord(mLater);
        assertEquals(View.GONE, row(mLater, R.id.tvguide_record_button).getVisibility());
    }
}
