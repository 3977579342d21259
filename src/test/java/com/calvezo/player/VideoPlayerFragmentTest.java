/*
 * Drives VideoPlayerFragment inside PlayerHostActivity with Robolectric's shadow MediaPlayer.
 * setUp shortens two config delays and registers media info for two URLs. It also records each
 * shadow player created, so lastMediaPlayer is the newest one, and it fires the surface-created
 * callbacks. Each test opens a data source built from TestStream entries. It then polls with
 * waitUntil, which alternates real sleeps with draining the main looper because the player works
 * on its own thread. idleFor advances the looper clock so scheduled errors, countdowns and timers
 * come due. tearDown destroys the activity and restores the config.
 */
package com.calvezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.view.PlayerView;
import com.calvezo.player.source.DataSourceBuilder;
import com.calvezo.player.source.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * On the player library: VideoPlayerFragment in a plain activity plays streams on Robolectric's
 * MediaPlayer through its own player thread, overlay layers and controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFragmentTest {

    private static final String LOW = "http://localhost/movie-low.mp4";
    private static final String HIGH = "http://localhost/movie-high.mp4";
    /**
     * This duration is given to both URLs. The seek test expects to land between a quarter and
     * three quarters of it, which is 15000 to 45000 ms.
     */
    private static final int DURATION = 60000;

    /**
     * The list is synchronized because the create listener may run on the player thread while the
     * test thread reads it.
     */
    private final List<ShadowMediaPlayer> mMediaPlayers = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
    private ActivityController<PlayerHostActivity> mController;
    private PlayerHostActivity mActivity;
    private VideoPlayerFragment mPlayer;
    private int mWaitBeforePlayerChange;
    private int mWaitForNetwork;

    @Before
    public void setUp() {
        // The static config values are saved so tearDown can restore them for other tests.
        mWaitBeforePlayerChange = Config.LocalPlayer.WAIT_BEFORE_PLAYER_CHANGE_MS;
        mWaitForNetwork = Config.LocalPlayer.WAIT_FOR_NETWORK_CONNECTION;
        // No delay before switching players and a 300 ms network wait keep every state change well
        // inside waitUntil's 5 s limit.
        Config.LocalPlayer.WAIT_BEFORE_PLAYER_CHANGE_MS = 0;
        Config.LocalPlayer.WAIT_FOR_NETWORK_CONNECTION = 300;
        // the host's part: the streams' media info and the surface a device would create
        for (String url : Arrays.asList(LOW, HIGH)) {
            // Each URL gets a 60 s duration and zero preparation delay, so preparation completes
            // as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mMediaPlayers.add(shadow);
            }
        });
        // setup() runs create through resume, so the fragment is attached and its view built
        // before the surface is faked.
        mController = Robolectric.buildActivity(PlayerHostActivity.class).setup();
        mActivity = mController.get();
        mPlayer = mActivity.getPlayer();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
                ((PlayerView) mPlayer.getView()).getSurfaceView()).getFakeSurfaceHolder();
        // The callbacks are iterated over a copy, so a callback that changes the holder's list
        // doesn't disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        // Finishing the lifecycle lets the fragment release its player, and clearing the listener
        // stops later tests adding to this list.
        mController.pause().stop().destroy();
        ShadowMediaPlayer.setCreateListener(null);
        Config.LocalPlayer.WAIT_BEFORE_PLAYER_CHANGE_MS = mWaitBeforePlayerChange;
        Config.LocalPlayer.WAIT_FOR_NETWORK_CONNECTION = mWaitForNetwork;
    }

    @Test
    public void startsOnChosenQualityAndDropsToLowOnError() {
        // HIGH fails 1 s into playback with an I/O error.
        ShadowMediaPlayer.getMediaInfo(toDataSource(HIGH)).scheduleErrorAtOffset(1000,
                MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        mPlayer.open(new DataSourceBuilder(Arrays.asList(
                new TestStream(LOW, Stream.StreamQuality.LOW, false, -1),
                new TestStream(HIGH, Stream.StreamQuality.HIGH, false, -1)))
                .setActiveStream(Stream.StreamQuality.HIGH).build());
        // HIGH plays first because setActiveStream chose it, although LOW is listed first.
        waitForState(PlaybackState.PLAYING);
        assertEquals(toDataSource(HIGH), lastMediaPlayer().getDataSource());

        // 1.5 s passes the 1 s error. The retry is then expected to reopen on LOW, which shows up
        // as a new shadow player with LOW's source.
        idleFor(1500);
        waitUntilShown(R.id.retry_button).performClick();
        waitForState(PlaybackState.PLAYING);
        assertEquals(toDataSource(LOW), lastMediaPlayer().getDataSource());
    }

    @Test
    public void controlsPauseResumeAndSeekThePlayer() {
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, false, -1)).build());
        waitForState(PlaybackState.PLAYING);
        idleFor(1100); // the timeline reads the duration
        // The tap brings up the controls needed for the clicks below.
        tap(mPlayer.getView());

        waitUntilShown(R.id.play_pause_button).performClick();
        waitForState(PlaybackState.PAUSED);
        assertEquals(ShadowMediaPlayer.State.PAUSED, lastMediaPlayer().getState());
        // The button is already visible, so a direct lookup suffices for the second click, which
        // resumes playback.
        mActivity.findViewById(R.id.play_pause_button).performClick();
        waitForState(PlaybackState.PLAYING);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastMediaPlayer().getState());

        View timeBar = waitUntilShown(R.id.timebar);
        int x = 0;
        // Scans x from 0 until a touch is accepted, taken to be the thumb. The test fails if
        // nothing within the bar's width accepts it.
        while (!timeBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, timeBar.getHeight() / 2))) {
            assertTrue("no thumb on the time bar", ++x < timeBar.getWidth());
        }
        // Lifting at the middle of the bar is expected to seek to about half the duration.
        timeBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, timeBar.getWidth() / 2, timeBar.getHeight() / 2));
        waitUntil(new Check() {
            @Override
            public boolean done() {
                int position = lastMediaPlayer().getCurrentPositionRaw();
                // With DURATION 60000 the window is 15000 to 45000 ms.
                return position > DURATION / 4 && position < DURATION * 3 / 4;
            }
        });
    }

    @Test
    public void watchTimeoutStopsPlaybackAndTellsSo() {
        // The last argument is a two-second watch timeout.
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, false, 2)).build());
        waitForState(PlaybackState.PLAYING);
        idleFor(1000);
        TextView countdown = (TextView) waitUntilShown(R.id.watch_timeout_text);
        assertEquals("Free viewing ends in 00:02", countdown.getText().toString());

        // Three more seconds exceed the timeout. The player is expected back in IDLE, and the
        // shadow player in END, meaning it was released.
        idleFor(3000);
        waitUntilShown(R.id.watch_timeout_expired_text);
        assertEquals(PlaybackState.IDLE, mPlayer.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.END, lastMediaPlayer().getState());
    }

    @Test
    public void networkLossShowsErrorAndRetryResumes() {
        // LOW fails 2 s in with an I/O error, whose extra code -1004 appears in the message below.
        ShadowMediaPlayer.getMediaInfo(toDataSource(LOW)).scheduleErrorAtOffset(2000,
                MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, false, -1)).build());
        waitForState(PlaybackState.PLAYING);

        // The network is cut before the error fires, so the retry that follows finds no
        // connection.
        setConnected(false);
        idleFor(2500);
        TextView error = (TextView) waitUntilShown(R.id.error_text);
        // "what 1" is MEDIA_ERROR_UNKNOWN and "extra -1004" is MEDIA_ERROR_IO, both from the
        // scheduled error.
        assertEquals("The stream could not be read. (what 1, extra -1004)", error.getText().toString());

        mActivity.findViewById(R.id.retry_button).performClick();
        // With no network the retry ends in ERROR and shows the network message after the 300 ms
        // wait.
        waitForState(PlaybackState.ERROR);
        error = (TextView) waitUntilShown(R.id.error_text);
        assertEquals("No network connection.", error.getText().toString());

        setConnected(true);
        mActivity.findViewById(R.id.retry_button).performClick();
        waitForState(PlaybackState.PLAYING);
        // Playback resumes at or past the 2000 ms where the error struck, not from the start.
        assertTrue(lastMediaPlayer().getCurrentPositionRaw() >= 2000);
    }

    @Test
    public void keyDownAndUpTogglePlaybackOnce() {
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, false, -1)).build());
        waitForState(PlaybackState.PLAYING);

        // Key down alone pauses. The key up that follows must not toggle again, which is checked
        // after 300 ms of real time.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        waitForState(PlaybackState.PAUSED);
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        sleep(300);
        assertEquals(PlaybackState.PAUSED, mPlayer.getPlaybackState());
    }

    @Test
    public void liveBackButtonLeavesFullscreen() {
        // The third argument marks the stream as live.
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, true, -1)).build());
        waitForState(PlaybackState.PLAYING);
        tap(mPlayer.getView());

        waitUntilShown(R.id.fullscreen_button).performClick();
        assertTrue(mPlayer.isFullscreen());
        // For a live stream, back while fullscreen is expected to leave fullscreen rather than the
        // activity.
        waitUntilShown(R.id.back_button).performClick();
        assertFalse(mPlayer.isFullscreen());
    }

    @Test
    public void liveStreamStillGetsErrorsAfterPauseAndPlay() throws Exception {
        // A server-died error is set for 1 s in; "what 100, extra 0" in the message comes from
        // these values.
        ShadowMediaPlayer.getMediaInfo(toDataSource(LOW)).scheduleErrorAtOffset(1000,
                MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        mPlayer.open(new DataSourceBuilder(new TestStream(LOW, null, true, -1)).build());
        waitForState(PlaybackState.PLAYING);
        // Pausing a live stream is expected to go to IDLE, not PAUSED. After play, the scheduled
        // error must still reach the error overlay.
        mPlayer.pause();
        waitForState(PlaybackState.IDLE);
        mPlayer.play();
        waitForState(PlaybackState.PLAYING);

        idleFor(1500);
        TextView error = (TextView) waitUntilShown(R.id.error_text);
        assertEquals("The media server stopped. (what 100, extra 0)", error.getText().toString());
    }

    // helpers

    private ShadowMediaPlayer lastMediaPlayer() {
        // A fallback or restart creates a new shadow, so the last one added is the player
        // currently in use.
        return mMediaPlayers.get(mMediaPlayers.size() - 1);
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network the ConnectivityManager shadow reports: Wi-Fi, subtype 0,
        // available, and connected or disconnected to match.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now, and the last argument is meta state 0.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    private void tap(View view) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        // 400 ms on the looper clock exceeds the platform's 300 ms double-tap timeout.
        idleFor(400);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's virtual clock, running tasks due in that span; the player
        // thread gets no real time from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits in real time, draining the main looper every 5 ms so messages posted from the player
     * thread run. An interrupt becomes an assertion failure.
     */
    private static void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void waitForState(final PlaybackState state) {
        waitUntil(new Check() {
            @Override
            public boolean done() {
                return mPlayer.getPlaybackState() == state;
            }
        });
    }

    private View waitUntilShown(final int id) {
        waitUntil(new Check() {
            @Override
            public boolean done() {
                // The view may not exist yet, and isShown also requires every ancestor to be
                // visible.
                View view = mActivity.findViewById(id);
                return view != null && view.isShown();
            }
        });
        return mActivity.findViewById(id);
    }

    /** Lets the player thread and the main looper run until the check passes. */
    private static void waitUntil(Check check) {
        // Polls for up to 5 s of real time, sleeping 10 ms between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
        // A further 20 ms after the check passes lets follow-up messages run before the caller
        // asserts.
        sleep(20);
    }

    private interface Check {
        boolean done();
    }

    /** The host's stream model: url, quality, live flag and watch timeout in seconds. */
    private static final class TestStream implements Stream {
        private final String mUrl;
        private final StreamQuality mQuality;
        private final boolean mLive;
        private final long mWatchTimeout;

        TestStream(String url, StreamQuality quality, boolean live, long watchTimeout) {
            mUrl = url;
            // A null quality becomes UNKNOWN, so getName still has an enum name to return.
            mQuality = quality == null ? StreamQuality.UNKNOWN : quality;
            mLive = live;
            // Tests pass -1 when they want no countdown and 2 for a two-second one.
            mWatchTimeout = watchTimeout;
        }

        @Override public String getUrl() { return mUrl; }
        @Override public String getName() { return mQuality.name(); }
        @Override public StreamQuality getQuality() { return mQuality; }
        @Override public boolean isLive() { return mLive; }
        /**
         * Every TestStream reports rewind as unsupported.
         */
        @Override public boolean isRewindSupported() { return false; }
        @Override public long getWatchTimeout() { return mWatchTimeout; }
    }
}
