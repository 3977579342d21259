package com.calvezo.mediaplayer;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A container that aggregates states. One particular state may be here only once, i.e. that
 * means that only one state per type may be added.
 */
public class MediaStateAggregator {

    /**
     * Keyed by the concrete runtime class, so a subclass instance is stored under its own class
     * and is not found by looking up its parent class.
     */
    private final HashMap<Class<? extends AState>, AState> mStates = new HashMap<>();

    /**
     * Puts a specified state into internal storage.
     *
     * @param state The state to be stored.
     *
     * @return This instance.
     */
    public MediaStateAggregator putState(AState state) {
        if (state == null) {
            throw new IllegalArgumentException("Specified state may not be null!");
        }
        // A second state of the same class replaces the first, keeping one state per type.
        mStates.put(state.getClass(), state);
        return this;
    }

    /**
     * Retrieves cached element. If the system does not currently have any information about
     * retrieved state, then the system tries to retrieve value via {@code callable} hook.
     *
     * @param stateClass A class of the desired element (state).
     * @param callable An initialization hook that is responsible for any operations that are
     *                 associated with retrieving the proper state value from the device.
     *
     * @return An instance, that operates with the desired state.
     */
    public <T extends AState> T getState(Class<T> stateClass, Callable<T> callable) {
        T state = null;
        if (stateClass != null) {
            // The callable only runs when nothing is cached, and its result is not stored, so
            // later calls run it again until putState is used.
            if ((state = getState(stateClass)) == null && callable != null) {
                try {
                    state = callable.call();
                } catch (Exception e) {
                    // Any exception from the callable is swallowed and reported as a null result.
                    state = null;
                }
            }
        }
        return state;
    }

    /**
     * Retrieves cached element.
     *
     * @param stateClass A class of the desired element (state).
     *
     * @return The desired state, or {@code null} if element may not be found.
     */
    public <T extends AState> T getState(Class<T> stateClass) {
        return mStates.containsKey(stateClass) ? stateClass.cast(mStates.get(stateClass)) : null;
    }

}
