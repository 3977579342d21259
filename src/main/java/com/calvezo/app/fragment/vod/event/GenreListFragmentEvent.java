/*
 * Defines a single immutable event value carrying the Genre a user clicked in a genre list.
 */
package com.calvezo.app.fragment.vod.event;

import com.calvezo.app.api.model.vod.Genre;

public interface GenreListFragmentEvent {

    final class Click {

        private final Genre mGenre;

        public Click(Genre genre) {
            mGenre = genre;
        }

        public Genre getGenre() {
            return mGenre;
        }
    }
}
