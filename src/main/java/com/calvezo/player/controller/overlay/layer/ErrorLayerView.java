/*
 * Error layer that shows a message for the most recent PlayerException received on the EventBus,
 * plus a retry button that reopens the player. Error events are recorded only while registered,
 * from onCreate to onDestroy. The text is built in onShow, so an error arriving while the layer is
 * already visible appears only after the layer is shown again.
 */
package com.calvezo.player.controller.overlay.layer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.PlayerException;

import de.greenrobot.event.EventBus;

public final class ErrorLayerView extends LayerView implements PlayerEventListener.Error {

    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;

    private final TextView mErrorText;

    /** Last meaningful exception. */
    private PlayerException mLastPlayerException;

    public ErrorLayerView(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment.getActivity());

        getInflater().inflate(R.layout.error_layer, this, true);

        mPlayerFragment = fragment;
        mEventBus = eventBus;

        mErrorText = (TextView) findViewById(R.id.error_text);

        ImageButton tryAgainButton = (ImageButton) findViewById(R.id.retry_button);
        // Retry calls open on the fragment and does nothing else here; it neither hides the layer
        // nor clears the stored exception.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // try to open player again
                mPlayerFragment.open();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        mEventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onShow() {
        super.onShow();

        final Context context = getContext();
        // With no recorded exception or no context, the generic unknown-error text is shown.
        if (mLastPlayerException != null && context != null) {
            final PlayerException exception = mLastPlayerException;
            String errorText;
            // Media player errors use the exception's string resource, falling back to the unknown
            // text when the id is 0. They add the what and extra codes when either is non-zero,
            // e.g. what 1 with extra 0 is still appended.
            if (exception.isMediaPlayerError()) {
                // get media error text
                if (exception.getTextResId() != 0) {
                    errorText = context.getString(exception.getTextResId());
                } else {
                    errorText = context.getString(R.string.media_error_unknown);
                }
                // append error values
                if (exception.getWhat() != 0 || exception.getExtra() != 0) {
                    errorText += " " +
                            context.getString(R.string.media_error_values,
                                    exception.getWhat(), exception.getExtra());
                }
            } else {
                // generate internal error with message details
                if (exception.getCause() != null) {
                    // Other exceptions show the internal-error string filled with details of the
                    // cause; without a cause only the unknown text is used.
                    errorText = context.getString(R.string.media_error_internal,
                            getExceptionMessage(exception.getCause()));
                } else {
                    // generate simple internal error
                    errorText = context.getString(R.string.media_error_unknown);
                }
            }
            mErrorText.setText(errorText);
        } else {
            mErrorText.setText(R.string.media_error_unknown);
        }
    }

    /**
     * Formats a throwable as its simple class name and top stack frame, prefixed by the message
     * when that is non-empty, e.g. message "x" gives "x [ClassName -> frame]" and an empty message
     * gives "ClassName -> frame".
     */
    private String getExceptionMessage(Throwable throwable) {
        final String errorInfo = throwable.getClass().getSimpleName() +
                " -> " + throwable.getStackTrace()[0];
        final String throwableMessage = throwable.getMessage();
        return !TextUtils.isEmpty(throwableMessage) ? (throwableMessage + " [" + errorInfo + "]") : errorInfo;
    }

    /**
     * Each Error overwrites the previous one, so only the latest is shown.
     */
    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        // keep last exception
        mLastPlayerException = event.getException();
    }

}
