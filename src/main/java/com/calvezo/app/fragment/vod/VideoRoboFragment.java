/*
 * Base fragment for video screens: right after the parent onCreate it sets VodService as the spice
 * service, so requests run through it.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.VodService;
import com.calvezo.app.fragment.RoboFragment;

public class VideoRoboFragment extends RoboFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiceService(VodService.class);
    }
}
