/*
 * Content kinds for search; toString lowercases names, e.g. SERIES → "series".
 */
package com.calvezo.app.api.contoller.vod;

public enum ContentType {
    MOVIES,
    SERIES;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
