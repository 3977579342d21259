/*
 * Generic envelope for API replies. Jackson binds the "response" payload to T, alongside the
 * "code" status and the "reason" text, and get returns the payload as is without checking the
 * code.
 */
package com.calvezo.app.api.model.vod;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Response<T> {

    private final T mEntity;

    private final int mStatusCode;

    private final String mStatusReason;

    @JsonCreator
    public Response(@JsonProperty("response") T entity,
                    @JsonProperty("code") int status,
                    @JsonProperty("reason") String reason) {
        mEntity = entity;
        mStatusCode = status;
        mStatusReason = reason;
    }

    public T get() {
        return mEntity;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusReason() {
        return mStatusReason;
    }
}
