/*
 * Root listener type; Event receives any object in a main-thread callback.
 */
package com.calvezo.player.core.event;

public interface EventListener {

    public interface Event extends EventListener {
        void onEventMainThread(Object event);
    }

}
