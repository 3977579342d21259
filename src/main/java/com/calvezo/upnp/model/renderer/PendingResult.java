/*
 * Holds the outcome of an asynchronous command and hands it to one registered callback. Only the
 * first call to success or failure is recorded and the rest are ignored. A callback attached after
 * the outcome is known still receives it straight away, so callers may register late.
 */
package com.calvezo.upnp.model.renderer;

public class PendingResult<T> {

    private boolean mFired;
    private ICallback<? super T> mCallback;
    private Throwable mError;
    private T mResult;

    /**
     * If the outcome has already fired, the stored error or result is delivered immediately on the
     * caller's thread; passing null only clears the callback.
     */
    public synchronized void setResultCallback(ICallback<? super T> callback) {
        mCallback = callback;
        if (null != mCallback && mFired) {
            if (null != mError) {
                mCallback.onFailure(mError);
            } else {
                mCallback.onSuccess(mResult);
            }
        }
    }

    /**
     * Package-private, so code outside this package can observe an outcome but not settle it.
     */
    synchronized void success(T result) {
        if (!mFired) {
            mResult = result;
            if (null != mCallback) {
                mCallback.onSuccess(mResult);
            }
            mFired = true;
        }
    }

    synchronized void failure(Throwable error) {
        if (!mFired) {
            mError = error;
            if (null != mCallback) {
                mCallback.onFailure(mError);
            }
            mFired = true;
        }
    }

}
