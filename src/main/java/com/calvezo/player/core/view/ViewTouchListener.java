/*
 * Turns raw touches on the player view into controller events on the EventBus: single tap, double
 * tap, long press, and pinch open or close as ZoomAction true or false. onTouch feeds every event
 * first to the pinch detector, then to the gesture detector, and always consumes it.
 */
package com.calvezo.player.core.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calvezo.player.controller.event.ControllerEvent;
import com.calvezo.util.GesturePinchListener;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

class ViewTouchListener implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, View.OnTouchListener,
        GesturePinchListener.OnGesturePinchListener {

    private static final String TAG = Log.makeLogTag(ViewTouchListener.class);

    private final EventBus mEventBus;
    private final GestureDetector mGestureDetector;
    private final GesturePinchListener mPinchDetector;

    ViewTouchListener(Context context, EventBus eventBus) {
        mEventBus = eventBus;
        mGestureDetector = new GestureDetector(context, this);
        mPinchDetector = new GesturePinchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // A pinch detector failure is logged and swallowed, so the gesture detector still sees the
        // event.
        try {
            mPinchDetector.onTouchEvent(ev);
        } catch (Exception e) {
            Log.e(TAG, "PinchDetector", e);
        }
        mGestureDetector.onTouchEvent(ev);
        // Returning true keeps the view receiving the rest of each gesture, whatever the detectors
        // return.
        return true;
    }

    private void fireEvent(ControllerEvent event) {
        if (mEventBus != null) {
            mEventBus.post(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        fireEvent(new ControllerEvent.LongPress());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Fires only after the detector has ruled out a double tap, so a double tap does not also
     * yield Tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        fireEvent(new ControllerEvent.Tap());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        fireEvent(new ControllerEvent.DoubleTap());
        return true;
    }

    /**
     * PlayerView passes this event's isFullscreen() to setFullscreen, so opening a pinch enters
     * fullscreen and closing one leaves it.
     */
    @Override
    public void onOpen() {
        fireEvent(new ControllerEvent.ZoomAction(true));
    }

    @Override
    public void onClose() {
        fireEvent(new ControllerEvent.ZoomAction(false));
    }

}
