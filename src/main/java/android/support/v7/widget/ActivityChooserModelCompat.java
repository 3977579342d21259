package android.support.v7.widget;

import android.content.Context;
import android.content.Intent;

/**
 * Opens appcompat's package-private {@code ActivityChooserModel} (public as
 * {@code android.support.v7.internal.widget.ActivityChooserModel} in older appcompat) to the share
 * menu, so that its own choose-activity listener can still vet and change the chosen intent.
 */
public final class ActivityChooserModelCompat {

    /** Told of the chosen share target; returns true when it has handled the choice itself. */
    public interface OnChooseActivityListener {
        /**
         * Gets the wrapper, not appcompat's model, since callers outside this package can't name
         * the package-private type.
         */
        boolean onChooseActivity(ActivityChooserModelCompat host, Intent intent);
    }

    /**
     * Reachable only because this class sits in the same package as the package-private model.
     */
    private final ActivityChooserModel mModel;

    private ActivityChooserModelCompat(ActivityChooserModel model) {
        mModel = model;
    }

    /** The model of the given history file, the one the ShareActionProvider shows. */
    public static ActivityChooserModelCompat get(Context context, String historyFileName) {
        // Every call makes a new wrapper around the model that ActivityChooserModel.get() returns
        // for the file.
        return new ActivityChooserModelCompat(ActivityChooserModel.get(context, historyFileName));
    }

    public void setOnChooseActivityListener(final OnChooseActivityListener listener) {
        mModel.setOnChooseActivityListener(new ActivityChooserModel.OnChooseActivityListener() {
            @Override
            public boolean onChooseActivity(ActivityChooserModel host, Intent intent) {
                // Passes this wrapper in place of the model and returns the listener's answer
                // unchanged, so true still tells the model that the choice was handled.
                return listener.onChooseActivity(ActivityChooserModelCompat.this, intent);
            }
        });
    }
}
