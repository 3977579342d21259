/*
 * Lays out titled GridView panels, each a header with its grid and a shadow strip beneath, in a
 * vertical stack. On large and extra-large screens the stack sits in a ScrollView, every grid
 * stays visible and separators are hidden; on smaller screens this layout is the stack and acts as
 * an accordion, expanding the first panel added and, when a collapsed header is clicked,
 * collapsing every panel before expanding that one. Panel containers are kept per title in mViews,
 * which getItem fills and the expand, collapse and click paths read back.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvezo.app.R;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

public class AccordionGridView extends LinearLayout {

    private final ViewGroup mLayout;
    private final Context mContext;
    private boolean mIsFirstPanelAdded = false;
    /**
     * Title of the most recent addPanel call; collapseItem hides the separator of this panel only.
     */
    private String mLastPanelTitle = "";

    /**
     * Next header view id; starts at 1, rises with every header and is not reset by clearPanels.
     */
    private int mCounter = 1;
    /**
     * Title-to-container map with weak keys, wrapped for synchronized access; getPanelCount
     * reports its size.
     */
    private Map<String, RelativeLayout> mViews = Collections.synchronizedMap(new WeakHashMap<String, RelativeLayout>());

    public AccordionGridView(Context context) {
        this(context, null);
    }

    public AccordionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be set before isTablet is called below, since isTablet returns false while mContext
        // is null.
        mContext = context;

        if (isTablet()) {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setId(R.id.accordion_scroll_view_id);
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            LinearLayout verticalLayout = new LinearLayout(context);
            scrollView.addView(verticalLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            verticalLayout.setOrientation(VERTICAL);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            mLayout = verticalLayout;
            addView(scrollView);
        } else {
            setOrientation(VERTICAL);
            mLayout = this;
        }
    }

    public void addPanel(String title, GridView content) {
        mLastPanelTitle = title;
        RelativeLayout containerLayout = getItem(title);
        View groupView = getGroupView(title, containerLayout);
        // A container reused from an earlier panel with the same title is already attached, so it
        // is added only once.
        if (containerLayout.getParent() == null) {
            mLayout.addView(containerLayout);
        }

        content.setId(R.id.accordion_grid_id);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        contentParams.addRule(RelativeLayout.BELOW, groupView.getId());

        float density = mContext.getResources().getDisplayMetrics().density;
        // Ten density-independent pixels: at density 1.5 this is 15 pixels.
        int height = Math.round(10 * density);
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        // The shadow is also placed below the header and added after the grid, so it is drawn over
        // the grid's top edge.
        shadowParams.addRule(RelativeLayout.BELOW, groupView.getId());

        containerLayout.addView(groupView);
        containerLayout.addView(content, contentParams);
        containerLayout.addView(getShadow(), shadowParams);

        // On phones every new panel starts collapsed; only the first panel added since creation or
        // clearPanels is then expanded.
        if (!isTablet()) {
            collapseItem(title);

            if (!isFirstPanelAdded()) {
                mIsFirstPanelAdded = true;
                expandItem(title);
            }
        } else {
            hideSeparator(title);
        }
    }

    private void hideSeparator(String title) {
        RelativeLayout item = getItem(title);
        if (item != null) {
            View line = item.findViewById(R.id.widget_accordion_group_separator);
            if (line != null) {
                line.setVisibility(GONE);
            }
        }
    }

    private View getShadow() {
        View view = new View(mContext);
        view.setBackgroundResource(R.drawable.subscriptions_group_shadow_background);
        return view;
    }

    public int getPanelCount() {
        return mViews.size();
    }

    public void clearPanels() {
        mViews.clear();
        // Resetting the flag makes the next added panel expand again; header ids keep counting
        // from mCounter.
        mLayout.removeAllViews();
        mIsFirstPanelAdded = false;
    }

    private boolean isFirstPanelAdded() {
        return mIsFirstPanelAdded;
    }

    private void collapseItem(String title) {
        RelativeLayout layout = getItem(title);
        if (null != layout) {
            {
                View line = layout.findViewById(R.id.widget_accordion_group_separator);
                if (null != line) {
                    // The last added panel hides its separator even when collapsed; every other
                    // collapsed panel shows it.
                    if (mLastPanelTitle.equals(title)) {
                        line.setVisibility(GONE);
                    } else {
                        line.setVisibility(VISIBLE);
                    }
                }
            }
            GridView grid = (GridView) layout.findViewById(R.id.accordion_grid_id);
            if (grid != null) {
                grid.setVisibility(GONE);
            }
        }
    }

    private void expandItem(String title) {
        RelativeLayout layout = getItem(title);
        if (null != layout) {
            {
                View line = layout.findViewById(R.id.widget_accordion_group_separator);
                if (null != line) {
                    // An expanded panel never shows its separator.
                    line.setVisibility(GONE);
                }
            }

            GridView grid = (GridView) layout.findViewById(R.id.accordion_grid_id);
            if (grid != null) {
                grid.setVisibility(VISIBLE);
            }
        }
    }

    private boolean isExpand(String title) {
        // A missing container or grid counts as collapsed.
        boolean expand = false;
        RelativeLayout layout = getItem(title);
        if (null != layout) {
            GridView grid = (GridView) layout.findViewById(R.id.accordion_grid_id);
            if (grid != null) {
                expand = grid.getVisibility() == VISIBLE;
            }
        }
        return expand;
    }

    private void collapseAll() {
        Set<Entry<String, RelativeLayout>> items = mViews.entrySet();
        for (Entry<String, RelativeLayout> i : items) {
            final String t = i.getKey();
            if (null != t && t.length() > 0) {
                collapseItem(t);
            }
        }
    }

    private RelativeLayout getItem(String title) {
        RelativeLayout layout;
        // Creates and records a container on first use of a title, so later calls with that title
        // return the same container.
        if (mViews.containsKey(title)) {
            layout = mViews.get(title);
        } else {
            layout = new RelativeLayout(mContext);
            // Weight 1 makes containers share the stack's free space; minimum height is 100 dp,
            // 200 pixels at density 2.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layout.setLayoutParams(containerParams);
            float density = mContext.getResources().getDisplayMetrics().density;
            layout.setMinimumHeight(Math.round(100 * density));
            mViews.put(title, layout);
        }
        return layout;
    }

    private View getGroupView(String title, RelativeLayout containerView) {
        final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.widget_accordion_group, containerView, false);

        if (view != null) {
            TextView header = (TextView) view.findViewById(R.id.widget_accordion_group_title);
            if (header != null) {
                // The header shows the title upper-cased with the default locale; the tag keeps
                // the original title for the click handler.
                header.setText(title.toUpperCase(Locale.getDefault()));
            }
        }

        view.setTag(title);
        view.setOnClickListener(mOnGroupClickListener);
        // Each header gets a distinct id so the grid and shadow can be placed below it with
        // RelativeLayout.BELOW; the first header gets 1, the next 2.
        view.setId(mCounter);
        ++mCounter;

        return view;
    }

    private View.OnClickListener mOnGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks do nothing on tablets, and clicking an already expanded header leaves it
            // open.
            if (!isTablet()) {
                String title = (String) v.getTag();
                if (null != title && title.length() > 0) {
                    if (!isExpand(title)) {
                        collapseAll();
                        expandItem(title);
                    }
                }
            }
        }
    };

    private boolean isTablet() {
        boolean result = false;
        if (null != mContext) {
            try {
                // Only the size bits of screenLayout are compared; any exception leaves the result
                // false.
                int screenLayout = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                result = (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception e) {
            }
        }
        return result;
    }
}
