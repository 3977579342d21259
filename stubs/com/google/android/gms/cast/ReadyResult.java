package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast.ApplicationConnectionResult;
import com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Part of the Google Play services cast stand-in: a result the stand-in cast device has already
 * answered, handed to its callback on the main thread.
 */
final class ReadyResult<R extends Result> extends PendingResult<R> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final R mResult;
    private boolean mConsumed;

    private ReadyResult(R result) {
        mResult = result;
    }

    static ReadyResult<Status> of(Status status) {
        return new ReadyResult<Status>(status);
    }

    static ReadyResult<ApplicationConnectionResult> application(Status status) {
        return new ReadyResult<ApplicationConnectionResult>(new Answer(status));
    }

    static ReadyResult<MediaChannelResult> media(Status status) {
        return new ReadyResult<MediaChannelResult>(new Answer(status));
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (mConsumed) {
            throw new IllegalStateException("Result has already been consumed.");
        }
        mConsumed = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }

    /**
     * An answer carrying only its status.
     */
    private static final class Answer implements ApplicationConnectionResult, MediaChannelResult {
        /**
         * An application connection answer here carries only a status, unlike the library's, which
         * also gives the session ID, application metadata, application status and whether the
         * application was launched.
         */
        private final Status mStatus;

        Answer(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }
}
