/*
 * Supplies the rows of one widget's recommendations list to the widget host. onCreate builds the
 * media-info manager, an empty row list and the image loader, and must run before any other call
 * reads mItems. On each onDataSetChanged it fetches recommended media, loads each item's first
 * usable image synchronously, rebuilds mItems and then hands the list to an optional listener.
 * getCount and getViewAt only read that list, with one layout type and the row position as id.
 */
package com.calvezo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calvezo.app.R;
import com.calvezo.mediainfo.api.MediaInfoManager;
import com.calvezo.mediainfo.model.recomendation.Image;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;
import com.calvezo.util.ImageLoaderUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext = null;
    /**
     * Read from the adapter intent, INVALID_APPWIDGET_ID when absent; an invalid id turns off
     * click wiring in getViewAt.
     */
    private int mAppWidgetId;
    private MediaInfoManager mMediaInfoManager;
    private List<WidgetListItem> mItems;
    private ImageLoader mImageLoader;
    /**
     * Called after every rebuild; WidgetUpdateService uses it to switch the list's empty state and
     * end loading.
     */
    private IWidgetOnDataSetChangedListener<WidgetListItem> mOnDataSetChangedListener;

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
    }

    @Override
    public void onCreate() {
        mMediaInfoManager = new MediaInfoManager(mContext);
        mItems = Lists.newArrayList();
        mImageLoader = ImageLoaderUtils.getInstance(mContext);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_row);
        // The position must be below getCount, or the get throws.
        WidgetListItem item = mItems.get(position);
        rv.setBitmap(R.id.recommendationImage, "setImageBitmap", item.getImage());
        rv.setTextViewText(R.id.recommendationTitle, item.getTitle());

        // The fill-in intent is merged into the pending-intent template set on the list by the
        // service; rows without a URI, or in a factory with no widget id, get no click.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && item.getAppMediaResourceUri() != null) {
            Intent fillInIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAppMediaResourceUri()));
            rv.setOnClickFillInIntent(R.id.recommendationParent, fillInIntent);
            rv.setOnClickFillInIntent(R.id.recommendationImage, fillInIntent);
            rv.setOnClickFillInIntent(R.id.recommendationTitle, fillInIntent);
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot, not a particular recommendation.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Runs synchronously and blocks until the recommendations arrive.
        List<RecommendedMediaInfo> items = mMediaInfoManager.requestRecommendedMediaInfo();
        // Old rows are dropped before the refill, so the list holds only the latest fetch.
        mItems.clear();
        for (RecommendedMediaInfo item : items) {
            if (item != null) {
                String title =  item.getTitle();
                String description = item.getDescription();
                // A missing description becomes an empty string.
                if (description == null) {
                    description = "";
                }
                String gridImageUrl = null;
                Bitmap image = null;
                List<Image> images = item.getImages();
                if (images != null) {
                    // Takes the URL of the first image whose URL is not null. For example, images
                    // [null, image with null URL, image with URL "a"] give "a", and no match gives
                    // null.
                    gridImageUrl = FluentIterable.from(images)
                            .filter(Predicates.notNull())
                            .transform(new Function<Image, String>() {
                                @Override
                                public String apply(Image input) {
                                    return input.getUrl();
                                }
                            })
                            .firstMatch(Predicates.notNull())
                            .orNull();
                }
                if (gridImageUrl != null) {
                    // Loads the bitmap synchronously with the stub-drawable display options;
                    // without a URL the row keeps a null image.
                    image = mImageLoader.loadImageSync(
                            gridImageUrl,
                            ImageLoaderUtils.getDisplayImageOptions(R.drawable.tvguide_image_stub));
                }

                // May be null, in which case getViewAt sets no click for the row.
                String mediaResourceUri = item.getAppResourceUri();
                WidgetListItem listItem =
                        new WidgetListItem(title, description, mediaResourceUri, image);
                mItems.add(listItem);
            }
        }

        // The listener receives mItems itself, not a copy.
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(mItems);
        }
    }

    /**
     * Must be set before the host calls onDataSetChanged, or that rebuild is not reported.
     */
    public void setOnDataSetChangedListener(IWidgetOnDataSetChangedListener<WidgetListItem> l) {
        mOnDataSetChangedListener = l;
    }

}
