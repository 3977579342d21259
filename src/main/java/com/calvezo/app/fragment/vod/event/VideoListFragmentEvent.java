/*
 * Event values for a paged video list. Page load results are payload-free markers, while clicks
 * carry the Header or ContentItem that was tapped, so a receiver can act on the exact item without
 * looking it up again.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Header;

public interface VideoListFragmentEvent {

    /**
     * PageLoaded and PageFailed have no fields; the event type alone tells the outcome of a page
     * request.
     */
    final class PageLoaded {
    }

    final class PageFailed {
    }

    final class HeaderClick {

        private final Header mHeader;

        public HeaderClick(Header header) {
            mHeader = header;
        }

        public Header getHeader() {
            return mHeader;
        }
    }

    final class Click {

        private final ContentItem mContentItem;

        public Click(ContentItem contentItem) {
            mContentItem = contentItem;
        }

        public ContentItem getContentItem() {
            return mContentItem;
        }
    }

}
