/*
 * Callback interfaces, one for each ListFragmentEvent type, each with a single onEventMainThread
 * handler, so a class implements only the events it handles.
 */
package com.calvezo.app.fragment.vod.event;

public interface ListFragmentEventListener {

    public interface Loading {
        void onEventMainThread(ListFragmentEvent.Loading event);
    }

    public interface Loaded {
        void onEventMainThread(ListFragmentEvent.Loaded event);
    }

    public interface Failed {
        void onEventMainThread(ListFragmentEvent.Failed event);
    }
}
