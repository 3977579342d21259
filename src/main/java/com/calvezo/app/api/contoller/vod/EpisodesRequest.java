/*
 * Searches for items under a parent id, with content type MOVIES.
 */
package com.calvezo.app.api.contoller.vod;

public class EpisodesRequest extends SearchRequest {

    public EpisodesRequest(int parentId) {
        setParentId(parentId);
        setContentType(ContentType.MOVIES);
    }
}
