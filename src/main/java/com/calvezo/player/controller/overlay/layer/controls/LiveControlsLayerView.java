/*
 * Turns the record toggle of the live controls layer into record events: each change of the
 * toggle's checked state hands one start or stop event to fireEvent.
 */
package com.calvezo.player.controller.overlay.layer.controls;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.event.OverlayControllerEvent;

import de.greenrobot.event.EventBus;

public final class LiveControlsLayerView extends AbstractControlsLayerView {

    public LiveControlsLayerView(final VideoPlayerFragment playerFragment, final EventBus eventBus) {
        super(playerFragment, eventBus, true);

        // The cast assumes the view tree present after the superclass constructor holds a
        // ToggleButton with this id; otherwise the cast or the listener call fails.
        final ToggleButton recordButton = (ToggleButton) findViewById(R.id.record_button);
        recordButton.setOnCheckedChangeListener(new RecordButtonChangeListener());
    }

    private class RecordButtonChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked maps to RecordStart and unchecked to RecordStop; a setChecked call from code
            // that changes the state also lands here and fires the event.
            if (isChecked) {
                fireEvent(new OverlayControllerEvent.RecordStart());
            } else {
                fireEvent(new OverlayControllerEvent.RecordStop());
            }
        }
    }
}
