/*
 * A FrameLayout container is created in onCreate, and a VideoPlayerFragment tagged "player" is
 * added to it synchronously. This lets getPlayer find the fragment as soon as creation ends. Key
 * down and key up go to FragmentUtils.onKeyPress first and reach the activity's default handling
 * only when that returns false.
 */
package com.calvezo.player;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.calvezo.util.FragmentUtils;

/**
 * Test host: a plain activity that holds the player fragment and passes key presses to its
 * fragments, as the app's activities do.
 */
public class PlayerHostActivity extends FragmentActivity {

    /**
     * The same id is set on the container view and used as the fragment's container, so the two
     * calls must agree.
     */
    private static final int CONTAINER_ID = 0x0c0ffee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // commitNow makes the fragment exist before onCreate returns, so a test can call getPlayer
        // right after setup().
        getSupportFragmentManager().beginTransaction()
                .add(CONTAINER_ID, new VideoPlayerFragment(), "player").commitNow();
    }

    public VideoPlayerFragment getPlayer() {
        return (VideoPlayerFragment) getSupportFragmentManager().findFragmentByTag("player");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Down and up make the same call, and the event's own action tells them apart.
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyUp(keyCode, event);
    }
}
