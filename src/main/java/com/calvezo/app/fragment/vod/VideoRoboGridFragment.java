/*
 * Grid version of VideoRoboFragment: right after the parent onCreate it sets VodService as the
 * spice service for grid requests.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;

import com.calvezo.app.api.VodService;
import com.calvezo.app.fragment.RoboGridFragment;

public class VideoRoboGridFragment extends RoboGridFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSpiceService(VodService.class);
    }
}
