/*
 * Per-event callback interfaces for the overlay events, one nested interface per event type, so a
 * class implements only the ones it handles. Each method is named onEventMainThread, which
 * greenrobot EventBus uses to deliver the event on the Android main thread whatever thread posted
 * it.
 */
package com.calvezo.player.controller.overlay.event;

import com.calvezo.player.core.event.EventListener;

public interface OverlayControllerEventListener extends EventListener {

    interface Close extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.Close event);
    }

    interface RecordStart extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.RecordStart event);
    }

    interface RecordStop extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.RecordStop event);
    }

    interface FullscreenChanged extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.FullscreenChanged event);
    }

    interface QualityChanged extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.QualityChanged event);
    }

    interface LayerChanged extends OverlayControllerEventListener {
        void onEventMainThread(OverlayControllerEvent.LayerChanged event);
    }

}
