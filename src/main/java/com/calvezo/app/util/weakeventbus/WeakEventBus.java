/*
 * Registers subscribers with a greenrobot EventBus, the default one unless given, through a weak
 * proxy, so the bus holds only the proxy and drops it once an event finds the subscriber
 * collected.
 */
package com.calvezo.app.util.weakeventbus;

import de.greenrobot.event.EventBus;

public class WeakEventBus {

    private EventBus mEventBus;

    public WeakEventBus() {
        this(EventBus.getDefault());
    }

    @SuppressWarnings("WeakerAccess")
    public WeakEventBus(EventBus eventBus) {
        mEventBus = eventBus;
    }

    public <T> T register(T subscriber, Class<T> subscriberInterface) {
        subscriber = WeakProxy.create(
                subscriber,
                new Consumer<T>() {
                    @Override
                    public void accept(T subscriber) {
                        // The argument is the proxy, which is the object the bus actually holds.
                        mEventBus.unregister(subscriber);
                    }
                },
                subscriberInterface);
        mEventBus.register(subscriber);
        // Callers need this proxy, not the original subscriber, to unregister later.
        return subscriber;
    }

    @SuppressWarnings("ObjectMethodCallFromUnregister")
    public void unregister(Object subscriber) {
        mEventBus.unregister(subscriber);
    }

}
