/*
 * Drives ZoomListener on real ZoomControls buttons, with a ZoomLevelsGestureManager subclass
 * holding levels 0.5, 1 and 2. A click or pinch posts a message to a main-looper Handler; the
 * Handler records a copy and passes it to listener.zoomProcessing, which changes the level and
 * calls zoom(). The tests therefore run the looper with idle() before checking levels, scales and
 * button states. The other tests step toward a fit scale, store a gesture scale, and check which
 * TouchEventListener setups report pinch scales.
 */
package com.qo.android.quickcommon.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import com.qo.android.multitouch.QOMultitouchGestureDetector;
import com.qo.android.multitouch.TouchEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

    /** The caller's level table, as a viewer hands it in. */
    static class Levels extends ZoomLevelsGestureManager {
        /**
         * Counts zoom() calls, so a test can see that handling a message applied the new level.
         */
        int zooms;

        Levels(float[] levels, int defaultLevel) {
            super(levels, defaultLevel, 4f, 0.5f);
        }

        /**
         * The other callbacks do nothing, so only level and scale changes are observed.
         */
        public void zoom() { zooms++; }
        public void startTaskHidingZoom() { }
        public void setVisibilityOfPageNumber(int vis) { }
        public void updateView() { }
    }

    private final List<Message> sent = new ArrayList<Message>();
    private Handler handler;
    private ZoomControls controls;
    private Levels levels;
    private ZoomListener listener;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                sent.add(Message.obtain(msg));
                listener.zoomProcessing(msg);
            }
        };
        controls = new ZoomControls(activity);
        activity.setContentView(controls);
        levels = new Levels(new float[] { 0.5f, 1f, 2f }, 1);
        // Both the current and previous level start at 1, which is scale 1f.
        levels.setCurrentZoomLevel(1);
        levels.setPrevZoomLevel(1);
        listener = new ZoomListener(levels, handler, controls, false);
    }

    private View button(String name) {
        // ZoomControls uses the platform's zoomIn and zoomOut ids, looked up by name in the
        // android package.
        return controls.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
    }

    private void idle() {
        // Runs every message posted or due within the next 500 ms on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void zoomInClickPostsMessageAndStopsAtTheLastLevel() {
        button("zoomIn").performClick();
        assertEquals(1, levels.getCurrentZoomLevel());
        // The level changes only when the posted message is handled here.
        idle();

        assertEquals(9, sent.get(0).what);
        assertEquals(1, sent.get(0).arg1);
        assertEquals(2, levels.getCurrentZoomLevel());
        assertEquals(2f, levels.getZoomScale(), 0f);
        assertEquals(1, levels.zooms);
        // At the last level zoomIn is disabled, so the second click below posts nothing and sent
        // keeps one message.
        assertFalse(button("zoomIn").isEnabled());
        assertTrue(button("zoomOut").isEnabled());
        button("zoomIn").performClick();
        idle();
        assertEquals(1, sent.size());
    }

    @Test
    public void fitScaleStepsToTheEnclosingLevels() {
        // 1.5 lies between levels 1 (1f) and 2 (2f): zooming out lands on level 1, and zooming in
        // from the same fit scale lands on level 2.
        levels.setFitZoomScale(1.5f);
        button("zoomOut").performClick();
        idle();
        assertEquals(1, levels.getCurrentZoomLevel());
        assertEquals(2, levels.getPrevZoomLevel());

        levels.setFitZoomScale(1.5f);
        button("zoomIn").performClick();
        idle();
        assertEquals(2, levels.getCurrentZoomLevel());
        assertEquals(1f, levels.getPrevZoomScale(), 0f);
    }

    @Test
    public void gestureScaleGoesIntoTheSlotThatIsNotTheDefault() {
        // Every level is 1f and level 0 is the default; the gesture result goes into level 1, and
        // zoomLevels[0] keeps 1f.
        Levels gesture = new Levels(new float[] { 1f, 1f, 1f }, 0);
        gesture.setCurrentZoomScale(0.5f);
        assertEquals(2.25f, gesture.getZoomScale(), 1e-6f);
        assertEquals(1, gesture.getCurrentZoomLevel());
        assertEquals(1f, gesture.zoomLevels[0], 0f);

        // two steps in from the start, then one out from the default, keep the default entry
        Levels steps = new Levels(new float[] { 1f, 1f, 1f }, 0);
        steps.incZoomLevel();
        steps.incZoomLevel();
        // Each of the two steps raised the scale by 0.1, from 1f to 1.2f.
        assertEquals(1.2f, steps.getZoomScale(), 1e-6f);
        steps.swapDefaultAndPrevious();
        steps.decZoomLevel();
        // After the swap, one step out gives 1.1, while the default entry is still 1f.
        assertEquals(1.1f, steps.getZoomScale(), 1e-6f);
        assertEquals(1f, steps.zoomLevels[0], 0f);
    }

    private static MotionEvent finger(int action, float x) {
        // A single-pointer event at y = 100 whose down time is 0 and event time is now.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
    }

    /** Two fingers at distance 100 spread to 250. */
    private static void spread(TouchEventListener touch) {
        touch.onMultiTouchEvent(finger(MotionEvent.ACTION_DOWN, 100), finger(MotionEvent.ACTION_DOWN, 200));
        touch.onMultiTouchEvent(finger(MotionEvent.ACTION_MOVE, 50), finger(MotionEvent.ACTION_MOVE, 300));
        // The first finger lifts while the second is still moving, which ends the gesture.
        touch.onMultiTouchEvent(finger(MotionEvent.ACTION_UP, 50), finger(MotionEvent.ACTION_MOVE, 300));
    }

    @Test
    public void pinchResultsArePostedToTheBoundView() {
        final List<Float> scales = new ArrayList<Float>();
        QOMultitouchGestureDetector.OnMultitouchGestureListener pdf = new QOMultitouchGestureDetector.OnMultitouchGestureListener() {
            public boolean onZoom(MotionEvent e0, MotionEvent e1, float scale) {
                scales.add(scale);
                return true;
            }
        };
        // With no view, the pinch reports no scale and multitouch never counts as started.
        TouchEventListener unbound = new TouchEventListener(null, null);
        unbound.setPdfListener(pdf);
        spread(unbound);
        idle();
        assertTrue(scales.isEmpty());
        assertFalse(unbound.isMultitouchStarted());

        // Bound to the controls view, the pinch reports one scale, 3.0, but only after the looper
        // runs.
        TouchEventListener bound = new TouchEventListener(controls, null);
        bound.setPdfListener(pdf);
        spread(bound);
        idle();
        assertEquals(1, scales.size());
        assertEquals(3.0f, scales.get(0), 1e-6f);

        // Starting from level 0, a pinch handled by the listener posts a message with what 9 and
        // arg1 2 and ends on level 2.
        levels.setCurrentZoomLevel(0);
        spread(new TouchEventListener(controls, listener));
        idle();
        assertEquals(9, sent.get(0).what);
        assertEquals(2, sent.get(0).arg1);
        assertEquals(2, levels.getCurrentZoomLevel());
    }
}
