/*
 * Stream protocols for movie lookups; toString gives "http" for _proto.
 */
package com.calvezo.app.api.contoller.vod;

public enum Protocol {
    HTTP;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
