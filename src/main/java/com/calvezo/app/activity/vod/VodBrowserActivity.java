package com.calvezo.app.activity.vod;

import android.os.Bundle;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;
import com.calvezo.app.fragment.vod.VideoBrowserFragment;

/**
 * The on-demand screen of the drawer: the video browser of all genres. Search and featured lists
 * replace it in its container, on the back stack.
 */
public class VodBrowserActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_browser);
        // Added only on a fresh start. After recreation, the fragment manager restores the browser
        // and any list stacked on it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vod_content, VideoBrowserFragment.Factory.genre(this))
                    .commit();
        }
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_demand;
    }
}
