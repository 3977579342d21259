/*
 * Tablet variant whose info layout is the whole preview_layout_parent container, hidden as one
 * unit in fullscreen.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.view.View;

import com.calvezo.app.R;

public class VideoTheaterTabletFragment extends VideoTheaterFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInfoLayout = view.findViewById(R.id.preview_layout_parent);
    }

}
