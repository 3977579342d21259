/*
 * Declares the single callback that receives the genre list's click event.
 */
package com.calvezo.app.fragment.vod.event;

/**
 * Handlers of {@link GenreListFragmentEvent}s.
 */
public interface GenreListFragmentEventListener {

    interface Click {
        void onEventMainThread(GenreListFragmentEvent.Click event);
    }
}
