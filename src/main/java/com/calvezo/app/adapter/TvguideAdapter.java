/*
 * Renders a TVGuide as a list whose rows come in three kinds: separators, collapsed programmes,
 * and expanded programmes with logo, duration, description and play button. getItemViewType picks
 * the kind from each item's flags, and getView inflates the matching layout. A static binder for
 * each kind caches that row's views in a holder on the row's tag and fills them. The public toggle
 * method collapses every item before expanding one. Record and play taps go to the
 * OnTvguideClickListener set through setOnTvguideClickListener.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideImage;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.view.util.TextViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TvguideAdapter extends BaseAdapter {
    /**
     * Values returned by getItemViewType. They must stay from 0 to VIEW_COUNT - 1, as BaseAdapter
     * requires, so the list recycles each kind of row only into its own layout.
     */
    private static final int VIEW_COLLAPSED = 0;
    private static final int VIEW_EXPANDED = 1;
    private static final int VIEW_SEPARATOR = 2;
    private static final int VIEW_COUNT = 3;

    private final Context mContext;
    private final TVGuide mProgramList;

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayImageOptions;

    private OnTvguideClickListener mOnTvguideClickListener;

    /**
     * Pixel width passed to TVGuideItem.getImage when choosing which logo image to load.
     */
    private final int mMaxLogoWidth;

    /**
     * Shared by every row's record button. The item comes from the button's tag set at bind time,
     * so a recycled button reports the item it was last bound to. Taps before a listener is set
     * are dropped.
     */
    private View.OnClickListener mOnRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnTvguideClickListener == null) return;
            Object tag = view.getTag();
            if (tag != null && tag instanceof TVGuideItem) {
                TVGuideItem item = (TVGuideItem) tag;
                mOnTvguideClickListener.onRecord(item);
            }
        }
    };

    /**
     * Play passes no item. The button is shown only on expanded rows of the active programme.
     */
    private View.OnClickListener mOnPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnTvguideClickListener == null) return;
            mOnTvguideClickListener.onPlay();
        }
    };

    public interface OnTvguideClickListener {
        void onRecord(TVGuideItem entry);
        void onPlay();
    }

    public TvguideAdapter(Context context, TVGuide tvguide) {
        mContext = context;
        mProgramList = tvguide;

        mInflater = LayoutInflater.from(mContext);
        mImageLoader = ImageLoaderUtils.getInstance(mContext);
        mDisplayImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.tvguide_image_stub);

        Resources resources = mContext.getResources();
        mMaxLogoWidth = resources.getDimensionPixelSize(R.dimen.tvguide_logo_width);
    }

    /**
     * Returns this so it can be chained after the constructor. Passing null turns record and play
     * taps into no-ops.
     */
    public TvguideAdapter setOnTvguideClickListener(OnTvguideClickListener onTvguideClickListener) {
        this.mOnTvguideClickListener = onTvguideClickListener;
        return this;
    }

    /**
     * Changes the item itself and redraws, so the binders read isRecordVisible again for it on the
     * next bind.
     */
    public void disableRecord(TVGuideItem item) {
        item.setAllowDvr(false);
        notifyDataSetChanged();
    }

    public int getActiveProgram() {
        return mProgramList.getActive();
    }

    /**
     * Redraw list.
     */
    public void update() {
        notifyDataSetChanged();
    }

    /**
     * Expand/collapse TV guide item.
     *
     * @param position Position.
     */
    public void toggle(int position) {
        // The new state is read before collapseAll resets every flag. With item 3 expanded,
        // toggle(3) gives false and leaves all rows collapsed, while toggle(5) gives true and
        // moves the expansion to 5.
        boolean expanded = !mProgramList.getItem(position).isExpanded();
        collapseAll();
        setExpanded(position, expanded);
        update();
    }

    /**
     * Collapse all items in TV guide.
     */
    private void collapseAll() {
        List<TVGuideItem> items = mProgramList.getItems();

        // With no item list there are no flags to reset.
        if (items == null) return;

        for (TVGuideItem tvguideItem : items) {
            tvguideItem.setExpanded(false);
        }
    }

    private void setExpanded(int position, boolean expanded) {
        TVGuideItem tvguideItem = mProgramList.getItem(position);

        if (tvguideItem != null) {
            tvguideItem.setExpanded(expanded);
        }
    }

    private void downloadLogo(ImageView logo, TVGuideItem item) {
        String url = getLogo(item);
        // An empty or null URL hides the logo, so the row does not show a stale image from a
        // recycled row.
        if (!TextUtils.isEmpty(url)) {
            logo.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(url, logo, mDisplayImageOptions);
        } else {
            logo.setVisibility(View.GONE);
        }
    }

    private String getLogo(TVGuideItem item) {
        // Prefers the item's own image sized for mMaxLogoWidth. When the item has none, it falls
        // back to the guide-wide logo URL.
        String defaultUrl = mProgramList.getLogoUrl();
        TVGuideImage image = item.getImage(mMaxLogoWidth);
        String url = image != null ? image.getUrl() : defaultUrl;
        return url;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        TVGuideItem item = (TVGuideItem) getItem(position);
        // A null item is treated as collapsed. Separator is checked before expanded, so a
        // separator never uses the expanded layout.
        return item == null ? VIEW_COLLAPSED :
                item.isSeparator() ? VIEW_SEPARATOR :
                        item.isExpanded() ? VIEW_EXPANDED :
                                VIEW_COLLAPSED;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows are neither clickable nor selectable.
        return getItemViewType(position) != VIEW_SEPARATOR && super.isEnabled(position);
    }

    @Override
    public Object getItem(int position) {
        return mProgramList.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when items move.
        return position;
    }

    @Override
    public int getCount() {
        return mProgramList.count();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // A non-null convertView already has this type's layout, because the list pools recycled
        // rows by getItemViewType.
        switch (getItemViewType(position)) {
            case VIEW_COLLAPSED:
                result = getViewCollapsed(position, convertView, parent);
                break;
            case VIEW_EXPANDED:
                result = getViewExpanded(position, convertView, parent);
                break;
            case VIEW_SEPARATOR:
                result = getViewSeparator(position, convertView, parent);
                break;
        }
        return result;
    }

    private View getViewCollapsed(int position, View convertView, ViewGroup parent) {
        TVGuideItem item = (TVGuideItem) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tvguide_list_item_collapsed, parent, false);
        }
        CollapsedRowViewBinder.bindCollapsedView(this, convertView, item);
        return convertView;
    }

    private View getViewExpanded(int position, View convertView, ViewGroup parent) {
        TVGuideItem item = (TVGuideItem) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tvguide_list_item_expanded, parent, false);
        }
        ExpandedRowViewBinder.bindExpandedView(this, convertView, item);
        return convertView;
    }

    private View getViewSeparator(int position, View convertView, ViewGroup parent) {
        TVGuideItem item = (TVGuideItem) getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.tvguide_list_item_separator, parent, false);
        }
        SeparatorRowViewBinder.bindSeparatorView(convertView, item);
        return convertView;
    }

    private static class CollapsedRowViewBinder {
        private static class ViewHolder {
            private ViewGroup layout;
            private TextView onNow;
            private TextView title;
            private TextView time;
            private ImageView recordButton;
        }

        /**
         * The holder is created on first bind and stored on the tag. Later binds of the same
         * recycled row reuse it.
         */
        private static void bindCollapsedView(TvguideAdapter adapter, View convertView, TVGuideItem item) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.layout = (ViewGroup) convertView;
                viewHolder.onNow = (TextView) convertView.findViewById(R.id.tvguide_onnow_text);
                TextViewUtils.setAllCaps(viewHolder.onNow);
                viewHolder.title = (TextView) convertView.findViewById(R.id.tvguide_title_text);
                viewHolder.time = (TextView) convertView.findViewById(R.id.tvguide_time_text);
                viewHolder.recordButton = (ImageView) convertView.findViewById(R.id.tvguide_record_button);
            }
            // Both branches set background and on-now visibility, so a recycled row never keeps
            // the highlight of the programme it showed before.
            if (item.isActive()) {
                viewHolder.layout.setBackgroundResource(R.drawable.tvguide_collapsed_onnow_background);
                viewHolder.onNow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.tvguide_collapsed_background);
                viewHolder.onNow.setVisibility(View.GONE);
            }
            viewHolder.title.setText(item.getProgrammeName());
            viewHolder.time.setText(item.getFullTimeString());
            // Tag and listener are set each time the button is shown, so the shared listener reads
            // the current item.
            if (item.isRecordVisible()) {
                viewHolder.recordButton.setTag(item);
                viewHolder.recordButton.setVisibility(View.VISIBLE);
                viewHolder.recordButton.setOnClickListener(adapter.mOnRecordListener);
            } else {
                viewHolder.recordButton.setVisibility(View.GONE);
            }
        }
    }

    private static class ExpandedRowViewBinder {
        private static class ViewHolder {
            private ViewGroup layout;
            private TextView onNow;
            private TextView title;
            private TextView time;
            private ImageView logo;
            private TextView duration;
            private TextView description;
            private ImageView recordButton;
            private ImageView playButton;
        }

        private static void bindExpandedView(TvguideAdapter adapter, View convertView, TVGuideItem item) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.layout = (ViewGroup) convertView;
                viewHolder.onNow = (TextView) convertView.findViewById(R.id.tvguide_onnow_text);
                TextViewUtils.setAllCaps(viewHolder.onNow);
                viewHolder.title = (TextView) convertView.findViewById(R.id.tvguide_title_text);
                viewHolder.time = (TextView) convertView.findViewById(R.id.tvguide_time_text);
                viewHolder.logo = (ImageView) convertView.findViewById(R.id.tvguide_logo_image);
                viewHolder.duration = (TextView) convertView.findViewById(R.id.tvguide_duration_text);
                viewHolder.description = (TextView) convertView.findViewById(R.id.tvguide_description_text);
                viewHolder.recordButton = (ImageView) convertView.findViewById(R.id.tvguide_record_button);
                viewHolder.playButton = (ImageView) convertView.findViewById(R.id.tvguide_play_button);
            }
            if (item.isActive()) {
                viewHolder.layout.setBackgroundResource(R.drawable.tvguide_expanded_onnow_background);
                viewHolder.onNow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layout.setBackgroundResource(R.drawable.tvguide_expanded_background);
                viewHolder.onNow.setVisibility(View.GONE);
            }
            viewHolder.title.setText(item.getProgrammeName());
            viewHolder.time.setText(item.getFullTimeString());
            // Shows the logo or hides it, loading through the shared image loader with the stub
            // drawable set in the constructor's display options.
            adapter.downloadLogo(viewHolder.logo, item);
            // The duration is formatted into a string resource and the result is parsed as HTML,
            // so the resource may contain markup.
            viewHolder.duration.setText(Html.fromHtml(adapter.mContext.getString(R.string.tvguide_duration, item.getDuration())));
            // The SPANNABLE buffer keeps the spans produced from the description's HTML.
            viewHolder.description.setText(Html.fromHtml(item.getProgrammeDescription()), TextView.BufferType.SPANNABLE);
            if (item.isRecordVisible()) {
                viewHolder.recordButton.setTag(item);
                viewHolder.recordButton.setVisibility(View.VISIBLE);
                viewHolder.recordButton.setOnClickListener(adapter.mOnRecordListener);
            } else {
                viewHolder.recordButton.setVisibility(View.GONE);
            }
            // Play appears only for the programme on now, and only in the expanded layout.
            if (item.isActive()) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.playButton.setOnClickListener(adapter.mOnPlayListener);
            } else {
                viewHolder.playButton.setVisibility(View.GONE);
            }

        }
    }

    private static class SeparatorRowViewBinder {
        private static class ViewHolder {
            private TextView title;
        }

        /**
         * Separators bind only their title. They take no taps, since isEnabled returns false for
         * them.
         */
        private static void bindSeparatorView(View convertView, TVGuideItem item) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.title = (TextView) convertView.findViewById(R.id.tvguide_separator_text);
            }
            viewHolder.title.setText(item.getSeparatorTitle());
        }
    }
}
