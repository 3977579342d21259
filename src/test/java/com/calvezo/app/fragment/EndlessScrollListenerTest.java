package com.calvezo.app.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Paging rules: one page at a time near the end, a failed page asked again, an empty page ends. */
public class EndlessScrollListenerTest {

    private final List<Integer> mPages = new ArrayList<Integer>();

    /**
     * Only records the requested page numbers, so the test sees exactly when and how often a page
     * is asked for.
     */
    private final EndlessScrollListener mListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page) {
            mPages.add(page);
        }
    };

    @Test
    public void pagesFollowTheScrollAndTheResults() {
        mListener.onScroll(null, 0, 0, 0);          // nothing loaded yet
        mListener.onScroll(null, 0, 10, 40);        // far from the end
        assertEquals(0, mPages.size());

        // Arguments are first visible, visible count and total. 28 + 10 = 38 of 40 is near enough
        // to ask for page 1.
        mListener.onScroll(null, 28, 10, 40);
        mListener.onScroll(null, 29, 10, 40);       // still loading page 1
        assertEquals("[1]", mPages.toString());

        mListener.setResult(false);
        // Retrying needs a scroll after the failure. The same position or a lower one asks
        // nothing; 30 is past the last position seen.
        mListener.onScroll(null, 28, 10, 40);       // not scrolled since the failure
        mListener.onScroll(null, 30, 10, 40);
        assertEquals("[1, 1]", mPages.toString());

        mListener.setResult(true);
        // 60 + 10 reaches the 70 items, so page 2 is asked for after page 1 succeeded.
        mListener.onScroll(null, 60, 10, 70);
        assertEquals("[1, 1, 2]", mPages.toString());

        mListener.setResult(true);                  // page 2 added nothing
        mListener.onScroll(null, 61, 9, 70);
        assertEquals("[1, 1, 2]", mPages.toString());
    }
}
