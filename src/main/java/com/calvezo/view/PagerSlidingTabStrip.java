/*
 * Keeps a horizontal row of title tabs in step with a ViewPager. setViewPager attaches two
 * listeners: adapter changes rebuild the tabs through notifyDataSetChanged, and page events update
 * mCurrentPosition and mCurrentOffset, which onDraw reads to place the indicator between the
 * current tab and the next. A tap on a tab goes back to the pager through setCurrentItem, so the
 * pager stays the one source of the selection. setViewPager must come before notifyDataSetChanged,
 * which reads mPager.
 */
package com.calvezo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager: a tap on a tab selects its page, and an
 * indicator under the tabs follows the pager's scrolling. The tabs are rebuilt when the pager's
 * adapter changes.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds the tab views in page order, so child i is the tab for page i; both listeners and
     * onDraw index it by page position.
     */
    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTabPadding;

    private ViewPager mPager;
    /**
     * Page and fraction toward the next page from the last scroll event, e.g. 2 and 0.25 a quarter
     * of the way from page 2 to page 3; reset to the current item and 0 when the tabs are rebuilt.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentOffset = positionOffset;
            View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                // Scrolls so that the current tab's centre, pushed right by the swipe's fraction
                // of the tab width, sits mid-strip: tab left 200, width 100, offset 0.5 and strip
                // width 400 give 200 + 50 - 200 + 50 = 100.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
            }
            // Redraws so onDraw moves the indicator to the new offset.
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateSelectedTab(position);
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            notifyDataSetChanged();
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; the indicator is drawn there, so drawing has to be
        // turned on.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels: at density 2 the indicator is 6 px high
        // and each tab gets 32 px of padding on each side.
        mIndicatorHeight = Math.round(3 * density);
        mTabPadding = Math.round(16 * density);
        mIndicatorPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        // Takes the listeners off a previous pager so it no longer moves this strip.
        if (mPager != null) {
            mPager.removeOnPageChangeListener(mPageListener);
            mPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        pager.addOnAdapterChangeListener(mAdapterListener);
        notifyDataSetChanged();
    }

    /** Builds one tab per page title of the pager's adapter. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the row equally between the tabs; fill-viewport
            // stretches the row to at least the strip's width.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts from the pager's current page with no offset, so the indicator sits fully under
        // that tab until the next scroll event.
        mCurrentPosition = mPager.getCurrentItem();
        mCurrentOffset = 0;
        updateSelectedTab(mCurrentPosition);
    }

    private void updateSelectedTab(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // Only the tab at position is marked selected; a position with no tab leaves none
            // selected.
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // Moves each edge of the indicator the offset's share of the way to the next tab: left
        // 200, next left 300 and offset 0.25 give 225. On the last tab there is no next one and
        // the indicator stays put.
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (next != null && mCurrentOffset > 0) {
            left += mCurrentOffset * (next.getLeft() - left);
            right += mCurrentOffset * (next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }
}
