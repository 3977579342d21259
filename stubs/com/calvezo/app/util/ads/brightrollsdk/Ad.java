package com.calvezo.app.util.ads.brightrollsdk;

/**
 * Stand-in for the Brightroll SDK's ad (the SDK can't be had here): only the request code with
 * which its full-screen ad activity answers the activity that started it.
 */
public class Ad {
    public static final int REQUEST_CODE_ACTIVITY_COMPLETED = 100;
}
