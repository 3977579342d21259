/*
 * Maps a hardware key code to player events on an EventBus and reports whether the player acts on
 * that key. Every call first posts a generic KeyPress, then at most one specific event: close,
 * volume up or down, play/pause, mute, rewind, record, or a zoom ControllerEvent. KeyPressReceiver
 * and MediaButtonReceiver both call it, and MediaButtonReceiver passes only key-down events.
 */
package com.calvezo.player.receiver;

import android.view.KeyEvent;

import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.receiver.event.ReceiverEvent;

import de.greenrobot.event.EventBus;

/**
 * Provides handling of keycodes.
 */
public class KeycodeHandler {

    /** Takes the events of a key up: nothing listens to it. */
    private static final EventBus KEY_UP_BUS = EventBus.builder()
            .logNoSubscriberMessages(false).sendNoSubscriberEvent(false).build();

    /**
     * A null event counts as a key down, so its events reach the given bus carrying a null
     * KeyEvent.
     */
    @SuppressWarnings("deprecation")
    static boolean handle(int keyCode, KeyEvent event, EventBus eventBus) {
        // Hosts pass both key down and key up: key up gives the same handled flag but its events
        // go nowhere, so one press toggles play/pause or mute once.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            eventBus = KEY_UP_BUS;
        }
        // Stays true for every listed key code and turns false only in the default branch. For
        // example, a letter key returns false but has still posted a KeyPress.
        boolean result = true;

        // Posted before the switch, so KeyPress subscribers see every key, including ones this
        // method reports as unhandled.
        eventBus.post(new ReceiverEvent.KeyPress(event));
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
                eventBus.post(new ReceiverEvent.CloseKeyPress(event));
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                eventBus.post(new ReceiverEvent.VolumeUpKeyPress(event));
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                eventBus.post(new ReceiverEvent.VolumeDownKeyPress(event));
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BREAK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                eventBus.post(new ReceiverEvent.PlayPauseKeyPress(event));
                break;
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                eventBus.post(new ReceiverEvent.MuteKeyPress(event));
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                eventBus.post(new ReceiverEvent.RewindKeyPress(event));
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                eventBus.post(new ReceiverEvent.RecordKeyPress(event));
                break;
            // Zoom keys post controller events instead of receiver events: true for zoom in and
            // false for zoom out.
            case KeyEvent.KEYCODE_ZOOM_IN:
                eventBus.post(new ControllerEvent.ZoomAction(true));
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                eventBus.post(new ControllerEvent.ZoomAction(false));
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
