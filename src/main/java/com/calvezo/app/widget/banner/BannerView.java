package com.calvezo.app.widget.banner;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner placed in a holder of the screen: loads its ad on request and frees it when destroyed.
 */
public abstract class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Loading is left to the holder; construction does not start it.
     */
    public abstract void loadAd();

    public abstract void destroy();
}
