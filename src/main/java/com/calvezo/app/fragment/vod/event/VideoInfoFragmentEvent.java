/*
 * Event values for a video info screen. A successful load carries the loaded ContentItem, a
 * failure carries only the movie id, and the button clicks are payload-free markers except
 * PrevNextClick, which carries an int id.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.ContentItem;

public interface VideoInfoFragmentEvent {

    final class Loaded {

        private final ContentItem mContentItem;

        public Loaded(ContentItem contentItem) {
            mContentItem = contentItem;
        }

        public ContentItem getContentItem() {
            return mContentItem;
        }
    }

    final class Failed {

        /**
         * The failure keeps just the requested movie id because no ContentItem exists when loading
         * fails.
         */
        private final int mMovieId;

        public Failed(int movieId) {
            mMovieId = movieId;
        }

        public int getMovieId() {
            return mMovieId;
        }
    }

    final class SubscribeClick {
    }

    final class InfoEpisodeClick {
    }

    final class SelectEpisodeClick {
    }

    class PrevNextClick {

        private final int mId;

        public PrevNextClick(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }
}
