/*
 * Wraps one API call that sends a country code and city. Both values are kept until run executes
 * the call on the task's thread.
 */
package com.calvezo.app.util.AsyncTaskManager.Command;

import com.calvezo.app.api.API;

/**
 * Sends the user's country and city. Result: the HttpResponse.
 */
public class LocationCommand implements ICommand {
    private final String mCountryCode;
    private final String mCity;

    public LocationCommand(String countryCode, String city) {
        mCountryCode = countryCode;
        mCity = city;
    }

    @Override
    public Object run() {
        return API.getInstance().sendLocation(mCountryCode, mCity);
    }
}
