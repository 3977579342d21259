/*
 * One listener interface per PlayerEvent subclass, so a subscriber implements only the callbacks
 * it needs, each taking exactly one event type. SurfaceChanged, SurfaceDestroyed, SurfaceCreated
 * and StateChanged declare onEvent. All the others declare onEventMainThread. Under greenrobot
 * EventBus naming, onEvent runs on the posting thread and onEventMainThread runs on the Android
 * main thread, so surface and state callbacks may arrive on a worker thread.
 */
package com.calvezo.player.core.event;

public interface PlayerEventListener extends EventListener {

    /**
     * Uses onEvent, so the handler runs on whichever thread posted the surface event.
     */
    public interface SurfaceChanged extends PlayerEventListener {
        void onEvent(PlayerEvent.SurfaceChanged event);
    }
    public interface SurfaceDestroyed extends PlayerEventListener {
        void onEvent(PlayerEvent.SurfaceDestroyed event);
    }
    public interface SurfaceCreated extends PlayerEventListener {
        void onEvent(PlayerEvent.SurfaceCreated event);
    }

    /**
     * Uses onEventMainThread, so view updates for buffering can be made directly in the handler.
     */
    public interface BufferingStart extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.BufferingStart event);
    }
    public interface BufferingEnd extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.BufferingEnd event);
    }
    /**
     * Uses onEvent, so the handler runs on the posting thread, such as the ThreadPlayer worker,
     * and must not touch views directly.
     */
    public interface StateChanged extends PlayerEventListener {
        void onEvent(PlayerEvent.StateChanged event);
    }
    public interface VideoSizeChanged extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.VideoSizeChanged event);
    }
    public interface TimelineChanged extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.TimelineChanged event);
    }

    public interface Open extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Open event);
    }
    public interface Prepared extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Prepared event);
    }
    public interface Play extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Play event);
    }
    public interface Paused extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Paused event);
    }
    public interface Stopped extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Stopped event);
    }
    public interface Complete extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Complete event);
    }
    public interface Error extends PlayerEventListener {
        void onEventMainThread(PlayerEvent.Error event);
    }

}
