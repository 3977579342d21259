package com.calvezo.app.events;

/**
 * The action bar was shown or hidden (posted sticky).
 */
public class ActionBarVisibilityEvent {
    private final boolean mVisible;

    public ActionBarVisibilityEvent(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Because the event is posted sticky, a subscriber registering later can still get the last
     * state.
     */
    public interface Listener {
        void onEvent(ActionBarVisibilityEvent event);
    }
}
