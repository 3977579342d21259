package com.calvezo.player.receiver;

import android.view.KeyEvent;

import de.greenrobot.event.EventBus;

/**
 * Class which handle few actions by buttons on devices (volume up, down, close button).
 */
@SuppressWarnings("unused")
public class KeyPressReceiver {

    private final EventBus mEventBus;
    private boolean mIgnoreChangeVolumeByKeys;

    public KeyPressReceiver(EventBus eventBus) {
        mEventBus = eventBus;
    }

    public void setIgnoreChangeVolumeByKeys(boolean ignore) {
        mIgnoreChangeVolumeByKeys = ignore;
    }

    public boolean isIgnoreChangeVolumeByKeys() {
        return mIgnoreChangeVolumeByKeys;
    }

    /**
     * Method should be called by player activity onKeyDown method
     *
     * @param keyCode key code of pressed button
     * @param event   KeyEvent object instance
     * @return true if button was handled, false if no
     */
    public boolean onKeyPress(int keyCode, KeyEvent event) {
        // KeycodeHandler posts its events before this returns, so volume keys still reach the bus
        // even when reported as unhandled.
        return checkVolumeChange(keyCode, KeycodeHandler.handle(keyCode, event, mEventBus));
    }

    private boolean checkVolumeChange(int keyCode, boolean handled) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // For volume keys, report handled only when ignoring is on, so by default the system
            // still changes the volume; e.g. ignore=false, handled=true gives false.
            return mIgnoreChangeVolumeByKeys && handled;
        }
        return handled;
    }
}
