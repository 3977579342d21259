/*
 * Measures a GridView so that its height fits every row of fixed-size cells, which lets the grid
 * sit inside an outer ScrollView without scrolling on its own. The field size and spacing come
 * from XML attributes or setters and are mirrored in fields that onMeasure reads. On D-pad up or
 * down, the grid lets GridView move the selection first. It then scrolls the outer ScrollView by
 * one row when the selected cell is not fully shown.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.calvezo.app.R;
import com.calvezo.util.Log;

public class BigGridView extends GridView {

    /**
     * These are local copies of the grid geometry in pixels. The overridden setters keep them in
     * step with GridView, because onMeasure reads them. The 10 px size defaults hold when no XML
     * attributes are given.
     */
    private int mFieldWidth = 10;
    private int mFieldHeight = 10;
    private int mHorizontalSpacing = 0;
    private int mVerticalSpacing = 0;

    public BigGridView(Context context) {
        this(context, null);
    }

    public BigGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public BigGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // Going by the assignments below, styleable indices 0 to 3 are horizontal spacing,
            // vertical spacing, field width and field height. Attributes that are absent leave
            // spacing at 0 and size at 10 px.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BigGridView, defStyle, 0);
            this.mHorizontalSpacing = ta.getDimensionPixelOffset(0, 0);
            this.mVerticalSpacing = ta.getDimensionPixelOffset(1, 0);
            this.mFieldWidth = ta.getDimensionPixelSize(2, 10);
            this.mFieldHeight = ta.getDimensionPixelSize(3, 10);
        }
        // These run even without attrs, so GridView always gets the same values the fields hold.
        setHorizontalSpacing(mHorizontalSpacing);
        setVerticalSpacing(mVerticalSpacing);
        setColumnWidth(mFieldWidth);
        setRowHeight(mFieldHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only an EXACTLY width is handled; any other mode keeps the size that super.onMeasure
        // computed.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:

                // Get the adapters count; if there is no adapter set just set the dimensions to 0.
                final ListAdapter adapter = getAdapter();
                final int count = adapter == null ? 0 : adapter.getCount();
                if (count == 0) {
                    setMeasuredDimension(0, 0);
                    return;
                }

                // Calculate how many fields fit into one row and how many rows we need.
                final int columnCount = (widthSize + mHorizontalSpacing) / (mFieldWidth + mHorizontalSpacing);
                int rowCount = (int) Math.ceil((double) count / (columnCount * 1.0));

                // If the grid is supposed to have one row only reset row count to 1.
                if (count == columnCount) {
                    rowCount = 1;
                }

                // Now set the dimensions.
                int height = mFieldHeight * rowCount + mVerticalSpacing * (rowCount - 1) + getPaddingBottom() + getPaddingTop();
                setMeasuredDimension(widthSize, height);
        }
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.mFieldWidth = columnWidth;
    }

    /**
     * This is only stored for onMeasure; GridView itself has no row height.
     */
    public void setRowHeight(int rowHeight) {
        this.mFieldHeight = rowHeight;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.mHorizontalSpacing = horizontalSpacing;
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        super.setVerticalSpacing(verticalSpacing);
        this.mVerticalSpacing = verticalSpacing;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super runs first, so the selection has already moved when the scroll is checked.
        boolean superResult = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            requestScrollChange(FOCUS_UP);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            requestScrollChange(FOCUS_DOWN);
        }
        return superResult;
    }

    /**
     * Looks up the ScrollView by id from the root view and scrolls it by one row, so the newly
     * selected cell comes into view. It returns early if there is no root, no selected view or no
     * matching ScrollView.
     */
    private void requestScrollChange(int direction) {
        View rootView = getRootView();
        if (rootView == null) {
            Log.d("Cannot find root view for grid.");
            return;
        }
        View selectedView = getSelectedView();
        if (selectedView == null) {
            return;
        }
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.accordion_scroll_view_id);
        if (scrollView == null) {
            return;
        }
        Rect hitRect = new Rect();
        scrollView.getHitRect(hitRect);
        // getLocalVisibleRect replaces the hit rect with the visible part of the selected view. If
        // that part spans the view's top and bottom, the cell counts as fully shown and nothing
        // scrolls.
        if (selectedView.getLocalVisibleRect(hitRect)) {
            if (hitRect.top <= selectedView.getTop() && hitRect.bottom >= selectedView.getBottom()) {
                return;
            }
        }
        if (direction == FOCUS_UP) {
            // One step is the cell height plus the vertical gap, e.g. 100 + 10 = 110 px.
            scrollView.scrollBy(0, -(selectedView.getHeight() + mVerticalSpacing));
        } else if (direction == FOCUS_DOWN) {
            scrollView.scrollBy(0, selectedView.getHeight() + mVerticalSpacing);
        }
    }
}
