package com.calvezo.app.activity.vod;

import android.content.Intent;
import android.os.Bundle;

import com.calvezo.app.R;
import com.calvezo.app.activity.BaseActivity;
import com.calvezo.app.activity.LoginActivity;
import com.calvezo.app.activity.SubscriptionsActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.vod.VideoTheaterFragment;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;

import de.greenrobot.event.EventBus;

/**
 * Plays a movie or an episode: hosts the theater fragment for the ids in the intent's extras
 * (movieId, seriesId, isEpisode), lets it leave fullscreen on back, and opens the subscriptions
 * (or the login when logged out) on the info card's Subscribe.
 */
public class VodPlayerActivity extends BaseActivity implements VideoInfoFragmentEventListener.SubscribeClick {

    private VideoTheaterFragment mTheaterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_player);
        setupBackActionBar(R.string.drawer_demand);
        setTitle(R.string.drawer_demand);
        if (savedInstanceState == null) {
            // The extras go to the fragment as they are. getExtras() is null when the intent
            // carries none.
            mTheaterFragment = VideoTheaterFragment.create(this, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vod_content, mTheaterFragment)
                    .commit();
        } else {
            // After recreation the fragment manager has restored the fragment, so it is looked up
            // here rather than created.
            mTheaterFragment = (VideoTheaterFragment) getSupportFragmentManager().findFragmentById(R.id.vod_content);
        }
    }

    /**
     * Once setupBackActionBar has set the bar's title, appcompat no longer follows the window
     * title, so it is handed on here: "On demand", then the movie's, set by the theater fragment.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribe clicks are received only between onStart and onStop, so a player that isn't
        // visible opens no screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The theater fragment sees back first, for example to leave fullscreen. The activity
        // closes only when the fragment doesn't take it.
        if (mTheaterFragment == null || !mTheaterFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event) {
        // Checked at click time, since the user may have logged in or out while watching.
        if (API.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, SubscriptionsActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
