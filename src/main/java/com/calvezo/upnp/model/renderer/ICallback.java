/*
 * Receives the outcome of an asynchronous operation: either its result of type V or the Throwable
 * that made it fail.
 */
package com.calvezo.upnp.model.renderer;

public interface ICallback<V> {

    void onSuccess(V result);

    void onFailure(Throwable e);

}
