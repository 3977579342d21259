/*
 * Listens for media button broadcasts and music-stream volume changes and turns them into bus
 * events. Registering also hands this class to AudioManager as the media button receiver, and
 * unregistering takes it back. Button intents pass only key-down events to KeycodeHandler. Volume
 * intents post VolumeChanged only when the value differs from the last one seen.
 */
package com.calvezo.player.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.calvezo.player.receiver.event.ReceiverEvent;
import com.calvezo.util.MediaButtonHelper;

import de.greenrobot.event.EventBus;

/**
 * Receives events fired by media buttons.
 * Where media button may be a physical button (play button on headset) or media button on
 * media remote control device or bluetooth/wifi device.
 * Also receives volume changes of the music stream.
 */
public class MediaButtonReceiver extends PlayerBroadcastReceiver {

    /**
     * Last music volume posted, shared by all instances. The value -1 means none has been posted
     * yet, so the first valid volume always fires.
     */
    private static int sVolume = -1;

    public MediaButtonReceiver(EventBus bus) {
        super(bus);
    }

    @Override
    protected IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        return filter;
    }

    @Override
    public void register(Context context) {
        // super.register runs first, so a second register fails its state check before
        // AudioManager is touched.
        super.register(context);
        setEnabledMediaButtonReceiver(context, true);
    }

    @Override
    public void unregister(Context context) {
        super.unregister(context);
        setEnabledMediaButtonReceiver(context, false);
    }

    /**
     * Does nothing when the audio service is unavailable.
     */
    private static void setEnabledMediaButtonReceiver(Context context, boolean enabled) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            final ComponentName component = new ComponentName(context, MediaButtonReceiver.class);
            if (enabled) {
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, component);
            } else {
                MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, component);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The two checks are independent, and an intent matches at most one action.
        if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
            filterVolumeEvents(intent);
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            filterMediaButtonEvents(intent);
        }
    }

    private void filterVolumeEvents(Intent intent) {
        // Missing extras default to -1, which the stream check and the negative-volume check then
        // drop.
        final int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
        if (streamType != AudioManager.STREAM_MUSIC) {
            return;
        }
        int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
        if (volume < 0) {
            return;
        }
        // Example: volumes 7, 7, 5 post VolumeChanged(7) and then VolumeChanged(5), and the
        // repeated 7 is dropped.
        if (sVolume != volume) { //ignore repeated events with the same volume
            sVolume = volume;
            fireEvent(new ReceiverEvent.VolumeChanged(volume));
        }
    }

    private void filterMediaButtonEvents(Intent intent) {
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // Key-up intents are dropped here, and the handled flag that KeycodeHandler returns is
        // ignored.
        if (action == KeyEvent.ACTION_DOWN) {
            KeycodeHandler.handle(keyCode, event, getEventBus());
        }
    }

}
