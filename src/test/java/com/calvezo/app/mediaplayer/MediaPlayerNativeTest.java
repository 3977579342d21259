/*
 * Checks MediaPlayerNative on Robolectric's ShadowMediaPlayer: the first start seeks to the data
 * source's start time, a later resume keeps the position it was given, and setVolume(100) sets the
 * music stream to its maximum while the player reports 100.
 */
package com.calvezo.app.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J12: the local player applies the start offset on its first start and sets the system volume. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNativeTest {

    private static final String STREAM = "http://127.0.0.1:18080/vod/movie.mp4";

    @Test
    public void firstStartSeeksToTheStartOffsetAndVolumeGoesToTheMusicStream() throws Exception {
        // Registers the stream with ShadowMediaPlayer as 600000 ms long with no preparation delay,
        // so prepare succeeds at once and a 90000 ms seek is in range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayerNative player = new MediaPlayerNative();
        // Fully qualified because the imported DataSource is Robolectric's, not the app's builder.
        player.setDataSource(new com.calvezo.app.mediaplayer.DataSource.Builder(Uri.parse(STREAM))
                .setStartTime(90000).build());
        player.prepare();
        player.start();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertEquals(90000, player.getCurrentPosition());
        player.pause();
        player.seekTo(1000);
        player.start();
        ShadowLooper.idleMainLooper();
        // After a pause and a seek to 1000 ms, the second start must not apply the 90000 ms offset
        // again.
        assertEquals("a resume keeps its position", 1000, player.getCurrentPosition());

        player.setVolume(100);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, player.getVolume());
        player.release();
    }
}
