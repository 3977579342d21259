/*
 * Drives ViewTouchListener with synthetic two-finger gestures and collects the ZoomAction events
 * it posts on a private EventBus to which the test itself is registered. Each pinch sends
 * pointer-down, four evenly spaced moves and pointer-up. The recorded isFullscreen values then
 * show the direction of each recognised gesture, and show that a small change in spread yields no
 * event.
 */
package com.calvezo.player.core.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvezo.player.controller.event.ControllerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** J7: a pinch open or close on the player zooms it in or out, once per gesture. */
@RunWith(RobolectricTestRunner.class)
public class PinchTest {

    /**
     * Holds the isFullscreen flag of each ZoomAction in arrival order. JUnit makes a fresh test
     * instance for each test method, so the list starts empty.
     */
    private final List<Boolean> mZooms = new ArrayList<Boolean>();

    /**
     * EventBus finds this handler by its onEvent name once register(this) has been called.
     */
    public void onEvent(ControllerEvent.ZoomAction event) {
        mZooms.add(event.isFullscreen());
    }

    private static MotionEvent twoFingers(int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers lie on a horizontal line centred at x=300, spread pixels apart. A
            // spread of 100 puts them at 250 and 350.
            coords[i].x = 300 + (i == 0 ? -spread : spread) / 2;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pinch(View.OnTouchListener listener, View view, float from, float to) {
        // Shifting index 1 into the action marks the second pointer as the one going down, or up
        // on the next line, as a real second finger would.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        listener.onTouch(view, twoFingers(pointerDown, from));
        for (int step = 1; step <= 4; step++) {
            // The spread moves linearly in four steps. For example, from 100 to 300 gives 150,
            // 200, 250 and then 300.
            listener.onTouch(view, twoFingers(MotionEvent.ACTION_MOVE, from + (to - from) * step / 4));
        }
        listener.onTouch(view, twoFingers(pointerUp, to));
    }

    @Test
    public void pinchOpenZoomsInAndPinchCloseZoomsOut() {
        EventBus bus = new EventBus();
        bus.register(this);
        ViewTouchListener listener = new ViewTouchListener(RuntimeEnvironment.getApplication(), bus);
        View view = new View(RuntimeEnvironment.getApplication());

        // The first call widens the fingers from 100 to 300 and should zoom in. The second narrows
        // them back and should zoom out.
        pinch(listener, view, 100, 300);
        pinch(listener, view, 300, 100);
        // a small change is no pinch
        pinch(listener, view, 200, 220);

        // Exactly two events are expected, TRUE for the opening and FALSE for the closing. The 200
        // to 220 gesture adds nothing.
        assertEquals(2, mZooms.size());
        assertEquals(Boolean.TRUE, mZooms.get(0));
        assertEquals(Boolean.FALSE, mZooms.get(1));
    }
}
