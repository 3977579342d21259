package com.espian.showcaseview.view;

/**
 * Stand-in for ShowcaseView's {@code OnShowcaseEventListener} (the {@code com.espian.showcaseview}
 * fork the code calls is not served): hears a showcase shown and hidden.
 */
public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
