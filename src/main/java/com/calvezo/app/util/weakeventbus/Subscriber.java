/*
 * Callback interface that receives one event of type T through onEvent.
 */
package com.calvezo.app.util.weakeventbus;

@SuppressWarnings("UnusedDeclaration")
public interface Subscriber<T> {
    void onEvent(T event);
}
