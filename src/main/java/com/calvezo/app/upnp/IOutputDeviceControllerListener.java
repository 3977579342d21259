package com.calvezo.app.upnp;

/**
 * Receives error events raised by an AOutputDeviceController; messages may be null.
 */
public interface IOutputDeviceControllerListener {
	/**
	 * Provides on-error events for outer code.
	 * @param anErrorMessage the error message with the error reason
	 */
	void onError(String anErrorMessage);
}
