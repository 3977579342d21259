/*
 * Carries the result of one HTTP request: body text, status message and status code, each of which
 * can be replaced after construction through its setter. isSuccess counts only codes 200 to 299 as
 * success.
 */
package com.calvezo.app.api.util;

/**
 * Answer of one HTTP request: status code, status message (or the server's "reason") and body.
 */
public class HttpResponse {
    private String mContent;
    private String mResponseMessage;
    private int mResponseCode;

    public HttpResponse(String content, String message, int code) {
        mContent = content;
        mResponseMessage = message;
        mResponseCode = code;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void setResponseMessage(String message) {
        mResponseMessage = message;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int code) {
        mResponseCode = code;
    }

    /**
     * Example: 200 and 204 pass; 199, 301 and 404 do not.
     */
    public boolean isSuccess() {
        return mResponseCode >= 200 && mResponseCode < 300;
    }

    /**
     * Gives, for example, "404 Not Found"; a null message prints as "null".
     */
    @Override
    public String toString() {
        return mResponseCode + " " + mResponseMessage;
    }
}
