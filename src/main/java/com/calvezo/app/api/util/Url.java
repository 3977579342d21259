package com.calvezo.app.api.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers for the request builders.
 */
public final class Url {

    private Url() {
    }

    /**
     * UTF-8 form encoding of a query value; null encodes as an empty value.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // This is form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
