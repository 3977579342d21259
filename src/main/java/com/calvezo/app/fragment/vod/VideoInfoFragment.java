/*
 * Shows the details of one movie or series, fetched by an id and a series flag that Factory stores
 * in the fragment arguments. On the first onStart it queues a SeriesRequest or MovieRequest and
 * shows the loading view. When the request succeeds it keeps the item, announces it on the default
 * EventBus and fills the views. For a movie with a positive parent id, loadData then queues a
 * second request for the parent series, whose episode id list enables the previous/next buttons.
 * Button clicks do not act here; each posts a VideoInfoFragmentEvent for other subscribers. Retry
 * clicks and regained network re-request only while the empty view is showing.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.contoller.vod.MovieRequest;
import com.calvezo.app.api.contoller.vod.SeriesRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.api.model.vod.Series;
import com.calvezo.app.event.ClickEvent;
import com.calvezo.app.event.ClickEventListener;
import com.calvezo.app.event.NetworkEvent;
import com.calvezo.app.event.NetworkEventListener;
import com.calvezo.app.fragment.RoboFragment;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.util.ImageLoaderUtils;
import com.calvezo.util.Log;
import com.calvezo.view.util.TextViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;

public class VideoInfoFragment extends VideoRoboFragment
        implements ClickEventListener.ErrorRetryClick, NetworkEventListener.NetworkStateChanged {

    private static final String TAG = Log.makeLogTag(VideoInfoFragment.class);

    /**
     * Bundle keys written by Factory.create and read by getContentItemId and isSeries; both sides
     * must use the same constant or the lookup falls back to 0 or false.
     */
    private static final class Argument {
        private static final String CONTENT_ITEM_ID = "contentItemId";
        private static final String IS_SERIES = "isSeries";
    }

    /**
     * Both public builders go through create, so a fragment made here always has both arguments;
     * series(42) stores id 42 with the flag true, which makes requestData choose SeriesRequest.
     */
    public static abstract class Factory {
        public static VideoInfoFragment movie(int contentItemId) {
            return create(contentItemId, false);
        }
        public static VideoInfoFragment series(int contentItemId) {
            return create(contentItemId, true);
        }

        private static VideoInfoFragment create(int contentItemId, boolean isSeries) {
            VideoInfoFragment fragment = new VideoInfoFragment();
            Bundle args = new Bundle();
            args.putInt(Argument.CONTENT_ITEM_ID, contentItemId);
            args.putBoolean(Argument.IS_SERIES, isSeries);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Used both ways: it receives retry and network events only between onStart and onStop, and it
     * carries the click and load events this fragment posts.
     */
    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * Becomes true only when loadData has a non-null item; onStart reads it to rebind the kept
     * item instead of fetching it again.
     */
    private boolean mIsLoaded;
    private int mId;
    private ContentItem mContentItem;
    /**
     * Episode ids of the parent series, in the order Series.getEpisodes returns them; stays null
     * until the parent series request succeeds.
     */
    private LinkedList<Integer> mEpisodes;

    private TextView mTitle;
    private TextView mDescription;
    private TextView mGenre;
    private TextView mTypeText;

    private ImageView mLogoImage;

    private View mSeriesButtonsLayout;
    private Button mInfoButton;
    private Button mSelectButton;

    private View mEpisodesButtonsLayout;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;

    private View mSubscribeLayout;
    private Button mSubscribeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so that the first onStart of a new instance always goes to the network.
        mIsLoaded = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so the two onEventMainThread
        // handlers run only while the fragment is started.
        mEventBus.register(this);
        if (!mIsLoaded) {
            requestData();
        } else {
            loadData();
        }
    }

    /**
     * Reads the id from the arguments each time, so a retry uses the same id; an id of 0 or less,
     * including the 0 returned for missing arguments, skips the network and shows the internal
     * error text.
     */
    private void requestData() {
        mId = getContentItemId();
        if (mId > 0) {
            // The flag picks the request type, but both requests report to the same listener as a
            // ContentItem; loadData later uses instanceof on the result rather than this flag.
            executeSpiceRequest(isSeries() ? new SeriesRequest(mId) : new MovieRequest(mId),
                    mRequestListener);
            setVisibleContent(RoboFragment.ContentView.LOADING);
        } else {
            setEmptyText(R.string.error_internal);
        }
    }

    @Override
    public void onStop() {
        mEventBus.unregister(this);
        super.onStop();
    }

    /**
     * A missing Bundle or key gives 0, which requestData treats as invalid.
     */
    private int getContentItemId() {
        Bundle args = getArguments();
        return args != null ? args.getInt(Argument.CONTENT_ITEM_ID, 0) : 0;
    }

    private boolean isSeries() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(Argument.IS_SERIES, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle = (TextView)view.findViewById(R.id.title_text);
        mDescription = (TextView)view.findViewById(R.id.description_text);
        mGenre = (TextView)view.findViewById(R.id.genre_text);
        mTypeText = (TextView)view.findViewById(R.id.type_text);
        TextViewUtils.setAllCaps(mTypeText);
        mLogoImage = (ImageView)view.findViewById(R.id.logo_image);

        mSeriesButtonsLayout = view.findViewById(R.id.buttons_series_layout);
        mInfoButton = (Button)view.findViewById(R.id.info_button);
        mSelectButton = (Button)view.findViewById(R.id.select_button);

        mEpisodesButtonsLayout = view.findViewById(R.id.buttons_episodes_layout);
        mPrevButton = (ImageButton)view.findViewById(R.id.previous_button);
        mNextButton = (ImageButton)view.findViewById(R.id.next_button);

        mSubscribeLayout = view.findViewById(R.id.subscribe_layout);
        mSubscribeButton = (Button)view.findViewById(R.id.subscribe_button);

        // The retry button posts an event instead of calling requestData; the event comes back to
        // this fragment's handler, which re-requests only while the empty view is visible.
        Button retryButton = (Button)view.findViewById(R.id.error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEventBus.post(new ClickEvent.ErrorRetryClick());
            }
        });
    }

    /**
     * On success the item is stored before Loaded is posted and the views are bound. On failure
     * NetworkException and NoNetworkException get the API init message, any other exception gets
     * the internal error text, and Failed is posted with the requested id.
     */
    private final RequestListener<ContentItem> mRequestListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(final ContentItem contentItem) {
            mContentItem = contentItem;
            mEventBus.post(new VideoInfoFragmentEvent.Loaded(contentItem));
            loadData();
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            if (exception instanceof NetworkException || exception instanceof NoNetworkException) {
                setEmptyText(R.string.api_error_init_message);
            } else {
                setEmptyText(R.string.error_internal);
            }
            mEventBus.post(new VideoInfoFragmentEvent.Failed(mId));
        }
    };

    /**
     * Handles the parent series request. A result that is not a Series is ignored, and a failure
     * is only logged, so the episode buttons stay hidden because bindButtonsView hid them.
     */
    private final RequestListener<ContentItem> mRequestSeriesListener = new RequestListener<ContentItem>() {
        @Override
        public void onRequestSuccess(final ContentItem contentItem) {
            if (contentItem instanceof Series) {
                Series series = (Series)contentItem;
                mEpisodes = series.getEpisodes();
                showEpisodesButtons();
            }
        }

        @Override
        public void onRequestFailure(SpiceException exception) {
            Log.e(TAG, "Cannot get episodes for info fragment", exception);
        }
    };

    /**
     * Called after a successful request and again from onStart when the fragment returns; with no
     * item it shows the error and leaves mIsLoaded false, so the next onStart fetches again.
     */
    private void loadData() {
        if (mContentItem == null) {
            setEmptyText(R.string.error_internal);
            return;
        }
        mIsLoaded = true;

        // The title is parsed as HTML and reduced to plain text with toString, while the
        // description keeps the spans that fromHtml produces.
        mTitle.setText(Html.fromHtml(mContentItem.getTitle()).toString());
        mDescription.setText(Html.fromHtml(mContentItem.getDescription()));
        mGenre.setText(mContentItem.getGenresAsCommaString());

        if (mContentItem instanceof Series) {
            mTypeText.setText(R.string.vod_content_type_series);
            mTypeText.setBackgroundColor(0xFFE50F17);
        } else {
            mTypeText.setText(R.string.vod_content_type_movie);
            mTypeText.setBackgroundColor(0xFFF86C30);
        }

        // Checked on every loadData, so the subscribe layout follows the subscription state each
        // time the views are rebound.
        boolean isSubscriber = API.getInstance().isVodVoxSubscriber();
        mSubscribeLayout.setVisibility(isSubscriber ? View.GONE : View.VISIBLE);

        // bindButtonsView hides the episode buttons; they reappear only later, when the parent
        // series request succeeds and calls showEpisodesButtons.
        bindButtonsView();
        downloadImage(mContentItem.getPreviewLogoAsString());

        setVisibleContent(RoboFragment.ContentView.CONTENT);

        // request the parent series to get its episodes
        if (mContentItem instanceof Movie) {
            final Movie movie = (Movie)mContentItem;
            final int parentId = movie.getParentId();
            // Runs on every loadData, including each return through onStart, so the episode list
            // is fetched again each time; a parent id of 0 or less means no request.
            if (parentId > 0) {
                executeSpiceRequest(new SeriesRequest(parentId), mRequestSeriesListener);
            }
        }
    }

    private void downloadImage(String url) {
        // An empty url leaves the current image; a detached fragment returns early because
        // getResources and getActivity need an attached fragment.
        if (TextUtils.isEmpty(url) || !isAdded()) {
            return;
        }
        final int size = getResources().getDimensionPixelSize(R.dimen.vod_video_logo_size);
        final DisplayImageOptions stubOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.vod_video_image_stub, size, size);
        ImageLoaderUtils.getInstance(getActivity()).displayImage(url, mLogoImage, stubOptions);
    }

    /**
     * The prev and next listeners compute the target id when clicked, so they use the episode list
     * loaded by then; with no neighbour they post 0.
     */
    private void bindButtonsView() {
        mEpisodesButtonsLayout.setVisibility(View.GONE);
        mSeriesButtonsLayout.setVisibility(mContentItem instanceof Series ? View.VISIBLE : View.GONE);
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.InfoEpisodeClick());
            }
        });
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.SelectEpisodeClick());
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.PrevNextClick(getPrevNextEpisode(false)));
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.PrevNextClick(getPrevNextEpisode(true)));
            }
        });

        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventBus.post(new VideoInfoFragmentEvent.SubscribeClick());
            }
        });
    }

    /**
     * With episodes [11, 12, 13] and the current item 11, previous is disabled because it gives 0,
     * and next is enabled with 12.
     */
    private void showEpisodesButtons() {
        if (mEpisodes == null) {
            mEpisodesButtonsLayout.setVisibility(View.GONE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.VISIBLE);
            mPrevButton.setEnabled(getPrevNextEpisode(false) > 0);
            mNextButton.setEnabled(getPrevNextEpisode(true) > 0);
            mEpisodesButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the current item's id in mEpisodes and steps one place back or forward. For [11, 12,
     * 13] and current 12, next gives index 2 and returns 13; for current 13, next gives index 3,
     * which is out of range, so it returns 0. An id that is not in the list, an empty list, or no
     * list also give 0, so callers test for a value above 0.
     */
    private int getPrevNextEpisode(boolean isNext) {
        int retVal = 0;
        if (mEpisodes != null && !mEpisodes.isEmpty() && mContentItem != null) {
            int contentId = mContentItem.getId();
            // The int is boxed, so indexOf compares Integer values with equals and returns the
            // first match.
            int index = mEpisodes.indexOf(contentId);
            if (index >= 0) {
                if (isNext) {
                    index ++;
                } else {
                    index --;
                }
                if (index >= 0 && index < mEpisodes.size()) {
                    retVal = mEpisodes.get(index);
                }
            }
        }
        return retVal;
    }

    @Override
    public void onEventMainThread(ClickEvent.ErrorRetryClick event) {
        // A retry while loading or while content is shown does nothing.
        if (isVisibleEmptyView()) {
            requestData();
        }
    }

    @Override
    public void onEventMainThread(NetworkEvent.NetworkStateChanged event) {
        // Only a change to connected re-requests, and only while the error text is shown.
        if (isVisibleEmptyView() && event.isConnected()) {
            requestData();
        }
    }
}
