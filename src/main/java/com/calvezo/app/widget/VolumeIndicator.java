/*
 * Shows a volume level as a SeekBar inside a long-duration Toast placed at the top of the screen,
 * and forwards each progress change to registered listeners. The constructor inflates the layout,
 * builds the toast and wires both SeekBar listeners. show and hide only show or cancel the toast,
 * while setMax and setProgress drive the bar directly.
 */
package com.calvezo.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.calvezo.app.R;

import java.util.ArrayList;
import java.util.List;

public class VolumeIndicator {

    private final Toast mToast;
    private final SeekBar mSeekBar;
    /**
     * Listeners are called in insertion order. Duplicates are allowed, and removeListener drops
     * only the first match.
     */
    private final List<OnVolumeIndicatorChangeListener> mListeners = new ArrayList<>();

    public VolumeIndicator(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, because it becomes the toast's own view.
        View layout = layoutInflater.inflate(R.layout.remote_volume_toast, null);

        mToast = makeToast(context, layout);
        mSeekBar = (SeekBar) layout.findViewById(R.id.remote_volume_progress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        mSeekBar.setOnTouchListener(new TouchListener());
    }

    private Toast makeToast(Context context, View view) {
        Toast toast = new Toast(context);
        // The vertical offset from the top comes from a dimension resource.
        toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelOffset(R.dimen.controller_toast_volume_top_offset));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        return toast;
    }

    public void show() {
        mToast.show();
    }

    public void hide() {
        mToast.cancel();
    }

    /**
     * Set maximum of this volume indicator.
     */
    public void setMax(int max) {
        mSeekBar.setMax(max);
    }

    /**
     * A change made here also reaches the listeners through the SeekBar callback, with fromUser
     * set to false.
     */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    public void addListener(OnVolumeIndicatorChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnVolumeIndicatorChangeListener listener) {
        mListeners.remove(listener);
    }

    interface OnVolumeIndicatorChangeListener {
        void onProgressChanged(VolumeIndicator volumeIndicator, int progress, boolean fromUser);
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A listener must not add or remove listeners during this loop, or the ArrayList
            // iterator throws ConcurrentModificationException.
            for (OnVolumeIndicatorChangeListener listener : mListeners) {
                listener.onProgressChanged(VolumeIndicator.this, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Showing the toast again on each touch keeps it up while the user drags. Returning
            // false lets the SeekBar still handle the touch itself.
            show();
            return false;
        }
    }

}
