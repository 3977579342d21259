package com.calvezo.app.mediaplayer;

import java.io.IOException;

/**
 * A media player, local or remote: the android MediaPlayer's controls plus volume in percent and a
 * dirty flag.
 */
public interface IMediaPlayer {

    void setDataSource(DataSource dataSource) throws IOException;

    void prepare() throws IOException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void start();

    void stop();

    void pause();

    void seekTo(int ms);

    void reset();

    void release();

    boolean isPlaying();

    boolean isLooping();

    /**
     * Duration and position are in milliseconds, the unit seekTo takes.
     */
    int getDuration();

    int getCurrentPosition();

    /**
     * The volume in percent.
     */
    int getVolume();

    /**
     * Sets the volume in percent.
     */
    void setVolume(int volume);

    /**
     * Moves the volume one step (-1 lower, 1 raise) and returns it in percent.
     */
    int adjustVolume(int direction);

    /**
     * A dirty player has already reported its failure.
     */
    boolean isDirty();

    void setDirty(boolean dirty);
}
