package com.calvezo.util;

import android.view.MotionEvent;

/**
 * Tells a pinch open (two fingers moving apart) from a pinch close (moving together): once per
 * gesture, when the distance between the first two pointers grows or shrinks past a ratio of the
 * distance at which the second finger came down.
 */
public class GesturePinchListener {

    /** Told once per two-finger gesture. */
    public interface OnGesturePinchListener {
        void onOpen();
        void onClose();
    }

    /**
     * A 30% change in either direction. For example, with a 200 px start the gesture opens past
     * 260 px and closes below about 154 px.
     */
    private static final float RATIO = 1.3f;

    private final OnGesturePinchListener mListener;
    private float mStartDistance;
    private boolean mTracking;

    public GesturePinchListener(OnGesturePinchListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger down starts a gesture; a third one does not reset the
                // start distance.
                if (event.getPointerCount() == 2) {
                    mStartDistance = distance(event);
                    // With a zero start distance any movement would count as an open, so no
                    // tracking starts.
                    mTracking = mStartDistance > 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() >= 2) {
                    float d = distance(event);
                    if (d > mStartDistance * RATIO) {
                        // Cleared before the listener is told, so one gesture reports only once.
                        mTracking = false;
                        mListener.onOpen();
                    } else if (d * RATIO < mStartDistance) {
                        mTracking = false;
                        mListener.onClose();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any finger lifting ends the gesture. A new gesture starts only when a second
                // finger comes down again.
                mTracking = false;
                break;
        }
        // True while a pinch is under way and not yet decided.
        return mTracking;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
