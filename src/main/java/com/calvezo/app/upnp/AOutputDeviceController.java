package com.calvezo.app.upnp;

import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for the per-technology controllers held by the plugins; each subclass supplies its
 * MediaRouter callback, which the manager registers under the plugin's own control category.
 */
public abstract class AOutputDeviceController {
	private MediaRouter.Callback mMediaRouterCallback;
	/**
	 * The media route controller listeners.
	 */
	private final CopyOnWriteArrayList<IOutputDeviceControllerListener> mOutputDeviceControllerListeners;

	public AOutputDeviceController() {
		// Copy-on-write so listeners may add or remove themselves from inside onError without
		// breaking the iteration in progress.
		mOutputDeviceControllerListeners = Lists.newCopyOnWriteArrayList();
	}

	public MediaRouter.Callback getMediaRouterCallback() {
		return mMediaRouterCallback;
	}

	/**
	 * Must be set before OutputDeviceManager.connect attaches the plugins, since the callback is
	 * registered as given at that point.
	 */
	protected void setMediaRouterCallback(MediaRouter.Callback aMediaRouterCallback) {
		mMediaRouterCallback = aMediaRouterCallback;
	}

	/**
	 * Adds the specified output device controller listener for the device discovery,
	 * manipulations and other state change events.
	 * @param anOutputDeviceControllerListener the listener to add
	 */
	public void addListener(IOutputDeviceControllerListener anOutputDeviceControllerListener) {
		// Rejects null so the list never holds one; the null check in onError is then only
		// defensive.
		Preconditions.checkNotNull(anOutputDeviceControllerListener);
		mOutputDeviceControllerListeners.add(anOutputDeviceControllerListener);
	}

	/**
	 * Removes the specified output device controller listener
	 * @param anOutputDeviceControllerListener the listener to remove.
	 */
	public void removeListener(IOutputDeviceControllerListener anOutputDeviceControllerListener) {
		mOutputDeviceControllerListeners.remove(anOutputDeviceControllerListener);
	}

	/**
	 * Provides on-error events for outer code.
	 * @param anErrorMessage the error message with the error reason
	 */
	protected void onError(String anErrorMessage) {
		// A null message is not logged but is still passed on to every listener.
		if (null != anErrorMessage) {
			Log.e(getClass().getName(), anErrorMessage);
		}
		for (IOutputDeviceControllerListener lListener : mOutputDeviceControllerListeners) {
			if (null != lListener) {
				lListener.onError(anErrorMessage);
			}
		}
	}
}
