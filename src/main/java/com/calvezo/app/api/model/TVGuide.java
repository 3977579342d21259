package com.calvezo.app.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes of one channel. The rows shown put a separator row before each new day, so row
 * 0 is always a separator.
 */
public class TVGuide {
    /**
     * Only the programmes go here; positions and counts used by the list come from the rows below.
     */
    private final List<TVGuideItem> mItems = new ArrayList<TVGuideItem>();
    private final List<TVGuideItem> mRows = new ArrayList<TVGuideItem>();
    private String mLogoUrl;

    /**
     * Adds a programme, after a separator row when it starts a new day. Add in time order.
     */
    public void addItem(TVGuideItem item) {
        // Only the day of the month is compared with the previous programme, so items must arrive
        // in time order for a new day to get its separator.
        if (mItems.isEmpty() || mItems.get(mItems.size() - 1).getDateOfMonth() != item.getDateOfMonth()) {
            // The separator copies the programme's times and carries its separator title, so row 0
            // always exists once any item is added.
            TVGuideItem separator = new TVGuideItem(item.getProgramme(), item.getChannelId(),
                    item.getStartDatetime(), item.getEndDatetime(), item.getDuration(),
                    item.getSeparatorTitle(), null, false);
            separator.setSeparator(true);
            mRows.add(separator);
        }
        mItems.add(item);
        mRows.add(item);
    }

    public boolean isLoaded() {
        return !mItems.isEmpty();
    }

    public void setLogoUrl(String url) {
        mLogoUrl = url;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Row of the programme on air, or -1 when none is.
     */
    public int getActive() {
        for (int i = 0; i < mRows.size(); i++) {
            TVGuideItem row = mRows.get(i);
            if (!row.isSeparator() && row.isActive()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions count separator rows too; with one day of three programmes, rows 1 to 3 are the
     * programmes.
     */
    public TVGuideItem getItem(int position) {
        return mRows.get(position);
    }

    public int count() {
        return mRows.size();
    }

    /**
     * The programmes alone, without separator rows.
     */
    public List<TVGuideItem> getItems() {
        // This is the live list, not a copy.
        return mItems;
    }
}
