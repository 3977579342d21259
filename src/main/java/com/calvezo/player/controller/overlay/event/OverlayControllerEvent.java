/*
 * Event objects the overlay controls post on the EventBus: closing the overlay, recording start
 * and stop, fullscreen, layer and quality changes. Each carries at most one immutable value, set
 * at construction. Only LayerChanged extends the outer OverlayControllerEvent; the other five
 * extend ControllerEvent directly, so a subscriber typed on OverlayControllerEvent receives layer
 * changes alone.
 */
package com.calvezo.player.controller.overlay.event;

import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.player.controller.overlay.OverlayController;
import com.calvezo.player.source.Stream;

public abstract class OverlayControllerEvent extends ControllerEvent {

    public static final class Close extends ControllerEvent {}

    public static final class RecordStart extends ControllerEvent {
        /**
         * Wall-clock milliseconds taken when the event object is built, not when a subscriber
         * receives it.
         */
        private final long mStartTime;

        public RecordStart() {
            mStartTime = System.currentTimeMillis();
        }

        public long getStartTime() {
            return mStartTime;
        }
    }

    public static final class RecordStop extends ControllerEvent {
        /**
         * Same clock as RecordStart, so stop minus start gives the elapsed recording time in
         * milliseconds, e.g. 1000 and 4500 give 3500.
         */
        private final long mStopTime;

        public RecordStop() {
            mStopTime = System.currentTimeMillis();
        }

        public long getStopTime() {
            return mStopTime;
        }
    }

    public static final class FullscreenChanged extends ControllerEvent {
        private final boolean mIsFullscreen;

        public FullscreenChanged(boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public boolean isFullscreen() {
            return mIsFullscreen;
        }
    }

    public static final class LayerChanged extends OverlayControllerEvent {
        private final OverlayController.Layer mLayer;

        public LayerChanged(OverlayController.Layer layer) {
            mLayer = layer;
        }

        public OverlayController.Layer getLayer() {
            return mLayer;
        }
    }

    public static final class QualityChanged extends ControllerEvent {
        private final Stream.StreamQuality mQuality;

        public QualityChanged(Stream.StreamQuality quality) {
            mQuality = quality;
        }

        public Stream.StreamQuality getQuality() {
            return mQuality;
        }
    }

}
