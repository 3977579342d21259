/*
 * Declares two one-method callbacks: one for the video list's click event and one for its header
 * click event.
 */
package com.calvezo.app.fragment.vod.event;

/**
 * Handlers of {@link VideoListFragmentEvent}s.
 */
public interface VideoListFragmentEventListener {

    interface Click {
        void onEventMainThread(VideoListFragmentEvent.Click event);
    }

    interface HeaderClick {
        void onEventMainThread(VideoListFragmentEvent.HeaderClick event);
    }
}
