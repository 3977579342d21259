/*
 * Adapts a grouped channel list to an ExpandableListView and keeps two views of the data: the full
 * groups and channels given at construction, and a shown subset that ChannelFilter replaces after
 * each query. The selection is a group and child position in the shown subset, so each new filter
 * result has to find the selected channel again by its id. Taps, next/previous and
 * selectChannelAndPlay all go through setSelection, which redraws the rows so the marked one gets
 * its colour, and then ask MainActivity to play the channel id. Calls on the list are made only
 * while the bound list still shows this adapter.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The live screen's channel list: the groups (the featured one first, opened) with their
 * channels, filtered by the search query. A tap on a channel plays it; the selected channel is
 * marked, and next/previous move the selection through the shown list and play.
 */
public class ChannelsAdapter extends BaseExpandableListAdapter implements Filterable {
    /**
     * The unfiltered data, which the filter always starts from; mAllChildren.get(i) holds the
     * channels of mAllGroups.get(i).
     */
    private final List<Group> mAllGroups;
    private final List<List<Channel>> mAllChildren;

    /**
     * The shown groups, as indexes into mAllGroups (which are also their ids), and their shown
     * channels, in step.
     */
    private List<Integer> mGroups;
    /**
     * Until the first filter result this is the very list passed in as children, the same object
     * as mAllChildren. The filter replaces it with new lists and does not change it.
     */
    private List<List<Channel>> mChildren;

    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayImageOptions;

    /**
     * The list this adapter was last bound to. It may show another adapter later, which isShown()
     * checks before any scroll or expand.
     */
    private ExpandableListView mListView;
    private Filter mFilter;

    /**
     * Positions in the shown lists, -1 when nothing is marked. They lose their meaning when the
     * shown lists change, so publishResults resets them and looks them up again.
     */
    private int mSelectedGroup = -1;
    private int mSelectedChild = -1;

    /**
     * Returning true tells the list that the click has been handled.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            setSelection(groupPosition, childPosition);
            play();
            return true;
        }
    };

    /**
     * One listener serves every row; the tag set in getChildView tells which row's channel was
     * pressed.
     */
    private View.OnClickListener mOnVodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.getInstance().showVod((Channel) view.getTag());
        }
    };

    /**
     * All groups start out shown, and their indexes 0..n-1 are both their positions and their ids;
     * for example, three groups give mGroups [0, 1, 2]. groups and children must match index for
     * index.
     */
    public ChannelsAdapter(Context context, List<Group> groups, List<List<Channel>> children) {
        mAllGroups = groups;
        mAllChildren = children;
        mGroups = new ArrayList<Integer>();
        for (int i = 0; i < groups.size(); i++) {
            mGroups.add(i);
        }
        mChildren = children;
        mImageLoader = ImageLoaderUtils.getInstance(context);
        mDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.channels_list_item_logo);
    }

    /**
     * Binds the list of a (new) live screen: a tap on a channel plays it, and the featured group
     * is opened once the list shows this adapter.
     */
    public void setListView(ExpandableListView listView) {
        mListView = listView;
        listView.setOnChildClickListener(mOnChildClickListener);
        // Posted so that the check runs after the caller has set this adapter on the list. The
        // featured group is opened only when it is the same object as the first shown group.
        listView.post(new Runnable() {
            @Override
            public void run() {
                Group featured = API.getInstance().getFeaturedGroup();
                if (isShown() && featured != null && !mGroups.isEmpty()
                        && mAllGroups.get(mGroups.get(0)) == featured) {
                    mListView.expandGroup(0);
                }
            }
        });
    }

    /**
     * Does nothing while the list shows another adapter or none.
     */
    public void expandAll() {
        if (isShown()) {
            for (int i = 0; i < mGroups.size(); i++) {
                mListView.expandGroup(i);
            }
        }
    }

    /**
     * Marks the channel (where it is already marked, or else its first row) and scrolls to it.
     */
    public void selectChannel(int channelId) {
        // When the channel is already marked, the marked row is kept, so a channel that sits in
        // two groups stays on its current row instead of jumping to its first one.
        Channel selected = getSelectedChannel();
        if (selected == null || selected.getId() != channelId) {
            int[] position = findChannel(channelId);
            if (position == null) {
                Log.d("ChannelsAdapter: channel not in the list " + channelId);
                return;
            }
            setSelection(position[0], position[1]);
        }
        if (isShown()) {
            // Scrolls to the marked row and expands its group when it is closed.
            mListView.setSelectedChild(mSelectedGroup, mSelectedChild, true);
        }
    }

    /**
     * The play request is sent with the id even when the channel isn't in the shown list; in that
     * case selectChannel only logs and returns.
     */
    public void selectChannelAndPlay(int channelId) {
        selectChannel(channelId);
        MainActivity.getInstance().playChannel(channelId);
    }

    /**
     * Moves the selection to the next or previous channel of the shown list, round at the ends,
     * and plays it. With nothing selected, next starts at the first channel, previous at the last.
     */
    public void changeChannel(boolean next) {
        // Flattens the shown list into (group, child) pairs in display order and notes where the
        // current selection falls, so that stepping carries on across group boundaries. Channels
        // of closed groups are included.
        List<int[]> rows = new ArrayList<int[]>();
        int current = -1;
        for (int group = 0; group < mChildren.size(); group++) {
            for (int child = 0; child < mChildren.get(group).size(); child++) {
                if (group == mSelectedGroup && child == mSelectedChild) {
                    current = rows.size();
                }
                rows.add(new int[] {group, child});
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        int row;
        if (current < 0) {
            row = next ? 0 : rows.size() - 1;
        } else {
            // Adding size - 1 modulo size steps back one without going below zero. With 5 rows,
            // current 0 gives (0 + 4) % 5 = 4, the last row, and next from row 4 gives (4 + 1) % 5
            // = 0.
            row = (current + (next ? 1 : rows.size() - 1)) % rows.size();
        }
        setSelection(rows.get(row)[0], rows.get(row)[1]);
        if (isShown()) {
            mListView.setSelectedChild(mSelectedGroup, mSelectedChild, true);
        }
        play();
    }

    /**
     * Opens the TV guide of the selected channel; false when no channel with a guide is selected.
     */
    public boolean showTvGuide() {
        Channel channel = getSelectedChannel();
        if (channel == null || !channel.isHasTvGuide()) {
            return false;
        }
        MainActivity.getInstance().showTvGuide(channel.getId());
        return true;
    }

    /**
     * Created on first use and then reused for every query.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ChannelFilter();
        }
        return mFilter;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return mAllGroups.get(mGroups.get(groupPosition));
    }

    @Override
    public Channel getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    /**
     * A group keeps its id, its index in mAllGroups, whatever the filter hides before it. Together
     * with hasStableIds this lets the list match groups across filter results.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    /**
     * Child ids are channel ids, so a channel listed in two groups has the same id in both.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.channels_list_group_title)).setText(getGroup(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_list_item, parent, false);
        }
        Channel channel = getChild(groupPosition, childPosition);
        // Row views are recycled, so the background is set on every bind, whether the row is
        // selected or not.
        convertView.setBackgroundResource(groupPosition == mSelectedGroup && childPosition == mSelectedChild
                ? R.color.channels_list_item_selected : R.color.channels_list_item);
        ((TextView) convertView.findViewById(R.id.channels_list_item_title)).setText(channel.getTitle());
        mImageLoader.displayImage(channel.getLogo(), (ImageView) convertView.findViewById(R.id.channels_list_item_logo),
                mDisplayImageOptions);
        // Tag, listener and visibility are set on every bind because a recycled view may have
        // shown another channel. The button is hidden when the channel has no VOD url.
        View vod = convertView.findViewById(R.id.channels_list_item_vod);
        vod.setTag(channel);
        vod.setOnClickListener(mOnVodClickListener);
        vod.setVisibility(TextUtils.isEmpty(channel.getVodUrl()) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * A new live screen may have put another adapter on the same list; this is true only while the
     * bound list still shows this one.
     */
    private boolean isShown() {
        return mListView != null && mListView.getExpandableListAdapter() == this;
    }

    private void setSelection(int groupPosition, int childPosition) {
        mSelectedGroup = groupPosition;
        mSelectedChild = childPosition;
        // Notifying redraws every row, so the old mark is cleared and the new one drawn.
        notifyDataSetChanged();
    }

    private Channel getSelectedChannel() {
        // Returns null while nothing is marked or the positions fall outside the shown lists.
        if (mSelectedGroup < 0 || mSelectedGroup >= mChildren.size()
                || mSelectedChild >= mChildren.get(mSelectedGroup).size()) {
            return null;
        }
        return getChild(mSelectedGroup, mSelectedChild);
    }

    private void play() {
        // Expects a marked channel; both callers set the selection just before.
        MainActivity.getInstance().playChannel(getSelectedChannel().getId());
    }

    /**
     * @return group and child position of the channel's first row, or null
     */
    private int[] findChannel(int channelId) {
        // Searches in display order, so the first match wins when a channel is in more than one
        // group.
        for (int group = 0; group < mChildren.size(); group++) {
            for (int child = 0; child < mChildren.get(group).size(); child++) {
                if (getChild(group, child).getId() == channelId) {
                    return new int[] {group, child};
                }
            }
        }
        return null;
    }

    /**
     * Keeps the channels whose title and group hold every word of the query (any case) and the
     * groups that keep a channel, opened; an empty query shows the whole list again.
     */
    private class ChannelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread. It only reads mAllGroups and mAllChildren and
            // builds new lists. The query is trimmed, lower-cased and split on whitespace, so "
            // News  HD " gives the words [news, hd].
            String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
            String[] words = query.length() == 0 ? new String[0] : query.split("\\s+");
            List<Integer> groups = new ArrayList<Integer>();
            List<List<Channel>> children = new ArrayList<List<Channel>>();
            for (int i = 0; i < mAllGroups.size(); i++) {
                List<Channel> channels = new ArrayList<Channel>();
                for (Channel channel : mAllChildren.get(i)) {
                    if (matches(channel, words)) {
                        channels.add(channel);
                    }
                }
                // With no words, every group stays, even one without channels. With words, groups
                // left with no match are dropped.
                if (words.length == 0 || !channels.isEmpty()) {
                    groups.add(i);
                    children.add(channels);
                }
            }
            FilterResults results = new FilterResults();
            // The third value tells publishResults whether a query was applied, so the matching
            // groups get opened.
            results.values = new Object[] {groups, children, words.length > 0};
            results.count = groups.size();
            return results;
        }

        private boolean matches(Channel channel, String[] words) {
            // Each word only has to occur somewhere in the tags text, as a substring and in any
            // order; "hd" also matches inside a longer word.
            String tags = String.valueOf(channel.getTags()).toLowerCase(Locale.US);
            for (String word : words) {
                if (!tags.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            // The selected channel is read before the shown lists are replaced, because its
            // positions only have meaning in the old lists. It is then looked up by id in the new
            // lists, or the mark is dropped.
            Channel selected = getSelectedChannel();
            mGroups = (List<Integer>) values[0];
            mChildren = (List<List<Channel>>) values[1];
            mSelectedGroup = -1;
            mSelectedChild = -1;
            int[] position = selected == null ? null : findChannel(selected.getId());
            if (position != null) {
                setSelection(position[0], position[1]);
            } else {
                notifyDataSetChanged();
            }
            // Groups are opened after any real query, or always when the service's setting asks
            // for it. isAvailable() comes first, so the setting is only read once a session is
            // open.
            if ((Boolean) values[2] || API.isAvailable() && API.getInstance().getSetting().isExpandGroups()) {
                expandAll();
            }
        }
    }
}
