/*
 * Sits between MainActivity's video player and one ad provider, deciding whether a channel switch
 * first shows an ad or goes straight to VideoHelper.sendChannelInfoRequest. init picks the
 * provider from a numeric type, then show either skips ads or calls showAds, which hides the
 * player, shows the ad controls and skip button, marks the state started and starts playback.
 * Completion, skip clicks and failed playback all go through hideAds, which restores the player
 * and requests channel info; the subscribe button stops the ad without that request and opens
 * SubscriptionsActivity. A global layout listener resizes the provider when the root width
 * changes.
 */
package com.calvezo.app.activity.helper;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.util.ads.Ads;
import com.calvezo.app.util.ads.AdsBrightrollImpl;
import com.calvezo.app.util.ads.AdsGoogleImaImpl;
import com.calvezo.app.util.ads.AdsListener;
import com.calvezo.app.util.ads.AdsMopubImpl;
import com.calvezo.app.util.ads.AdsSmartclipImpl;
import com.calvezo.app.widget.SkipButton;
import com.calvezo.util.Log;

public class AdsHelper {

    private static final int STATE_STARTED = 1;
    private static final int STATE_STOPPED = 2;

    /**
     * Last root width acted on; updateLayoutSize sets it to 0 to force the next resize.
     */
    private int mCurrentScreenWidth;

    private VideoHelper mVideoHelper;

    private MainActivity mActivity;

    private Ads mAdsProvider;

    private View mRootView;

    private SkipButton mSkipButton;

    private Button mSubscribeButton;

    private int mChannel;

    /**
     * STATE_STARTED while an ad runs; show ignores repeat calls in that state and hide only acts
     * in it.
     */
    private int mState;

    private ExpandableListView mChannelsList;

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // isEnabled() requires a provider, so mAdsProvider is non-null below.
            if (isEnabled() && mRootView != null) {

                int w = mRootView.getWidth();
                int h = mRootView.getHeight();
                int menu = 0;
                int t = 0;

                if (mChannelsList != null) {
                    menu = mChannelsList.getWidth();
                }

                // Example: root 1080 wide, channel list 300, VideoHelper in state 2 gives
                // resize(780, h); t stays 0, so the height never changes.
                if (w != 0 && w != mCurrentScreenWidth) {
                    mCurrentScreenWidth = w;

                    // video helper state 2: player stopped, channel list takes part of the width
                    if (mVideoHelper.getState() == 2) {
                        w -= menu;
                        h -= t;
                    }

                    mAdsProvider.resize(w, h);
                }
            }
        }
    };

    private AdsListener mAdsListener = new AdsListener() {
        @Override
        public void onComplete() {
            hideAds();
        }
    };

    private View.OnClickListener mSkipButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideAds();
        }
    };

    private View.OnClickListener mSubscribeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideAds(false);

            mActivity.startActivity(new Intent(mActivity, SubscriptionsActivity.class));
        }
    };

    public AdsHelper(VideoHelper videoHelper) {
        // Needs a live MainActivity with its layout inflated; getRootView is called on the lookup
        // result without a null check.
        mActivity = MainActivity.getInstance();

        mVideoHelper = videoHelper;

        // With no provider, isEnabled() is false and show goes straight to the channel-info
        // request until init succeeds.
        mAdsProvider = null;

        mRootView = mActivity.findViewById(android.R.id.content).getRootView();
        if (mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }

        mSkipButton = (SkipButton) mActivity.findViewById(R.id.videoplayer_ads_skip_button);
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(mSkipButtonClickListener);
        }

        mSubscribeButton = (Button) mActivity.findViewById(R.id.videoplayer_ads_subscription_button);
        if (mSubscribeButton !=null) {
            mSubscribeButton.setOnClickListener(mSubscribeButtonClickListener);
        }

        mChannelsList = (ExpandableListView) mActivity.findViewById(R.id.channels_list);

        mState = STATE_STOPPED;
    }

    /**
     * Unknown types leave ads null and keep the previous provider, e.g. init(2) after init(3)
     * keeps the type-3 provider; only type 6 is given this helper.
     */
    public void init(int adsType) {
        Ads ads = null;

        // smartclip
        if (adsType == 3) {
            ads = new AdsSmartclipImpl();
        }

        // brightroll
        if (adsType == 4) {
            ads = new AdsBrightrollImpl();
        }

        // mopub
        if (adsType == 5) {
            ads = new AdsMopubImpl();
        }

        // google ima
        if (adsType == 6) {
            ads = new AdsGoogleImaImpl(this);
        }

        if (ads != null) {
            mAdsProvider = ads;
            mAdsProvider.setListener(mAdsListener);
        }
    }

    public int getChannel() {
        return mChannel;
    }

    /**
     * With ads disabled it requests channel info directly; otherwise show repeats that check and
     * decides.
     */
    public void showOrPlay(int channel) {
        if (!isEnabled()) {
            Log.d("Ads not enabled!");
            mVideoHelper.sendChannelInfoRequest(channel);
        } else {
            show(channel);
        }
    }

    public void show(int channel) {
        if (!isEnabled()) {
            Log.d("Ads not enabled!");
            mVideoHelper.sendChannelInfoRequest(channel);
        } else {
            // Stored before the provider checks so a later hideAds requests info for this channel.
            mChannel = channel;

            if (mAdsProvider == null) {
                Log.d("Ads provider not found!");
                mVideoHelper.sendChannelInfoRequest(mChannel);
            } else if (getState() == STATE_STARTED) {
                Log.d("Ads already started!");
            } else {
                if (!canShowAds()) {
                    Log.d("Ads is not set for current channel (" + mChannel + "), play channel!");
                    // hideAds is reused to reset the controls and request channel info for the
                    // channel.
                    hideAds();
                } else {
                    Log.d("Show Ads!");

                    showAds();
                }
            }
        }
    }

    /**
     * Stops a running ad without a channel-info request; the player info is shown instead.
     */
    public void hide() {
        if (isEnabled()) {
            if (getState() == STATE_STARTED) {
                hideAds(false);
            }
        }
    }

    public void hideAdsControls() {
        if (isEnabled()) {
            mAdsProvider.setVisibleAdsControl(View.GONE);
        }
    }

    /**
     * Returns value unchanged if it is null, empty or the channel is unknown; e.g.
     * "c={channelId}&q={quality}" for channel 7 at high quality gives "c=7&q=high", and
     * "{groupId}" is always removed.
     */
    public String getCustomVariableValue(String value) {
        if (value != null && value.length() > 0) {

            int channelId = getChannel();

            Channel channel = CalveZoTV.getChannel(channelId);

            if (channel != null) {

                API api = API.getInstance();

                value = value.replace("{groupId}", "");
                value = value.replace("{groupName}", channel.getGroup());
                value = value.replace("{channelId}", Integer.toString(channelId));
                value = value.replace("{}", Integer.toString(channelId));
                value = value.replace("{channelTitle}", channel.getTitle());
                value = value.replace("{channelAlias}", channel.getAlias());
                value = value.replace("{channelType}", channel.getType());
                // The word comes from the current quality setting, not the channel.
                value = value.replace("{quality}", (api.getSetting().isCurrentQualityHigh() ? "high" : "low"));
                value = value.replace("{appname}", mActivity.getResources().getString(R.string.app_name));
                value = value.replace("{guest}", Boolean.toString(api.isLoggedIn()));
            }
        }

        return value;
    }

    private boolean isEnabled() {
        return mAdsProvider != null && mAdsProvider.isEnabled();
    }

    private int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
    }

    /**
     * A negative skip time means the skip button is neither shown nor hidden here.
     */
    private int getSkipTime() {
        return API.getInstance().getAdsSkipTime();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void showAds() {
        mVideoHelper.showPlayerInfo(false);
        mVideoHelper.playerHide();
        mAdsProvider.setVisibleAdsControl(View.VISIBLE);

        if (mSkipButton != null && getSkipTime() >= 0) {
            mSkipButton.setTag(getSkipTime());
            mSkipButton.setVisibility(View.VISIBLE);
        }

        // State is set before playback so a completion callback during play() finds the ad marked
        // started.
        setState(STATE_STARTED);
        // Forces a resize for the current layout before playback starts.
        updateLayoutSize();

        // A failed start falls through to hideAds, so the channel still gets its info request.
        if (!mAdsProvider.play()) {
            Log.d("Cannot play current ads preload, skip...");
            hideAds();
        }
    }

    private void hideAds() {
        hideAds(true);
    }

    private void hideAds(boolean sendVideoInfoRequest) {
        setState(STATE_STOPPED);
        // State is cleared first, so hide and show see the ad as stopped even while the provider
        // is being stopped.
        mAdsProvider.stop();
        mAdsProvider.setVisibleAdsControl(View.GONE);

        if (mSkipButton != null && getSkipTime() >= 0) {
            mSkipButton.setVisibility(View.GONE);
        }

        mVideoHelper.playerShow();

        if (sendVideoInfoRequest) {
            mVideoHelper.sendChannelInfoRequest(mChannel);
        } else {
            mVideoHelper.showPlayerInfo(true);
        }
    }

    private boolean canShowAds() {
        // Whether a channel gets ads is decided per channel by the API, not by this helper.
        return API.getInstance().isChannelAdsEnabled(CalveZoTV.getChannel(mChannel));
    }

    private void updateLayoutSize() {
        // Zeroing the width makes the listener's w != mCurrentScreenWidth check pass even when the
        // width is unchanged.
        mCurrentScreenWidth = 0;

        if (mLayoutListener != null) {
            mLayoutListener.onGlobalLayout();
        }
    }

}
