/*
 * Flattens a list of categories into the positions a StickyGridHeaders grid asks for. The grid
 * reads the header count from getNumHeaders and each header's item count from getCountForHeader.
 * Item positions run through the categories in the order they were added. Each change to the
 * categories or to the selection calls notifyDataSetChanged. getView activates the item whose id
 * equals the selected movie id. Posters load through the image loader with options built from a
 * stub drawable and a square size.
 */
package com.calvezo.app.fragment.vod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Header;
import com.calvezo.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Videos in categories, each under its header (a header's id is its index), for the
 * StickyGridHeaders grid. Items show their poster and title; the selected movie is marked.
 */
public class VideoListAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mImageOptions;
    private final List<Category> mCategories = new ArrayList<Category>();
    /**
     * Compared with each item's id in getView; it stays 0 until setSelectedMovie is called.
     */
    private int mSelectedMovieId;

    private static final class Category {
        private final Header mHeader;
        private final List<ContentItem> mItems = new ArrayList<ContentItem>();

        private Category(Header header) {
            mHeader = header;
        }
    }

    public VideoListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = ImageLoaderUtils.getInstance(context);
        // The same dimension is used for width and height, so posters are requested square.
        final int size = context.getResources().getDimensionPixelSize(R.dimen.vod_video_logo_size);
        mImageOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.vod_video_image_stub, size, size);
    }

    /**
     * Adds the items as a new category; a null header shows none.
     */
    public void addCategory(ContentItem.List items, Header header) {
        final Category category = new Category(header);
        // Copies the item references into the category's own list, so later changes to the passed
        // list do not reach the grid.
        category.mItems.addAll(items);
        mCategories.add(category);
        notifyDataSetChanged();
    }

    public void appendToLastCategory(ContentItem.List items) {
        // A null or empty batch returns here, so it never creates a category and never notifies.
        if (items == null || items.isEmpty()) {
            return;
        }
        if (mCategories.isEmpty()) {
            // With no category yet, a headerless one is made to hold the items.
            mCategories.add(new Category(null));
        }
        mCategories.get(mCategories.size() - 1).mItems.addAll(items);
        notifyDataSetChanged();
    }

    public Header getHeaderById(int id) {
        // A header id is its category index. An out-of-range id gives null, the same as a category
        // added without a header.
        return id >= 0 && id < mCategories.size() ? mCategories.get(id).mHeader : null;
    }

    public void setSelectedMovie(int movieId) {
        mSelectedMovieId = movieId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Category category : mCategories) {
            count += category.mItems.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example: with categories of 3 and 4 items, position 5 passes the first (5 - 3 = 2) and
        // returns item 2 of the second. A position past the last item returns null.
        for (Category category : mCategories) {
            if (position < category.mItems.size()) {
                return category.mItems.get(position);
            }
            position -= category.mItems.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        final ContentItem item = (ContentItem) getItem(position);
        // With no item at the position, the position itself serves as the id.
        return item != null ? item.getId() : position;
    }

    @Override
    public int getNumHeaders() {
        return mCategories.size();
    }

    @Override
    public int getCountForHeader(int header) {
        // No range check here, unlike getHeaderById; the grid passes indexes below getNumHeaders.
        return mCategories.get(header).mItems.size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.vod_video_list_header, parent, false);
        final Header header = mCategories.get(position).mHeader;
        final TextView title = (TextView) view.findViewById(R.id.header_title);
        // A headerless category still gets a header view, with its title and more button hidden.
        title.setVisibility(header != null ? View.VISIBLE : View.GONE);
        title.setText(header != null ? header.getTitle() : null);
        view.findViewById(R.id.header_more).setVisibility(
                header != null && header.isMoreButtonEnabled() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.vod_video_list_item, parent, false);
        final ContentItem item = (ContentItem) getItem(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(item.getTitle());
        mImageLoader.displayImage(item.getPreviewLogoAsString(),
                (ImageView) view.findViewById(R.id.item_image), mImageOptions);
        // Set on every bind, because a recycled convertView may keep the previous row's activated
        // state.
        view.setActivated(item.getId() == mSelectedMovieId);
        return view;
    }
}
