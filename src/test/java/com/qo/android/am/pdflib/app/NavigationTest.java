/*
 * Robolectric tests that move through documents by drag, fling, keys and page turns. They also
 * zoom by menu, zoom controls and pinch, go to a typed page number with bad input rejected, and
 * check that a document reopened after Back returns to its page, zoom and offset. State is read
 * straight from the view's RenderState fields, such as scroll, zoomLevel, pageNum and rc.
 */
package com.qo.android.am.pdflib.app;

import static com.qo.android.am.pdflib.app.Viewer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.qo.android.base.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 4 (moving), 5 (zoom), 6 (go to page) and 10 (reopening where it was left). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class NavigationTest {

    /**
     * The page label reads "current/total", for example "2/3".
     */
    private static String label(RenderScreen a) {
        return ((TextView) a.findViewById(ResourceHelper.getViewId("cer_page_num"))).getText().toString();
    }

    @Test
    public void dragFlingKeysAndPushesMoveThroughTheDocument() throws Exception {
        RenderScreen a = open(Uri.fromFile(write(doc(3, 612, 5000, false), "tall.pdf")));
        RenderState rs = view(a).getRenderState();
        // the whole page fits, so pushing it up turns to the next page
        drag(a, 240, 600, 300, 5);
        waitForPage(a, 2);
        assertEquals("2/3", label(a));

        Thread.sleep(1100); // moves right after a page turn are ignored for a second
        menu(a, "Fit width");
        int y = rs.scroll.y;
        drag(a, 240, 600, 400, 5);
        // A drag from y 600 to y 400 at fit width must scroll by exactly the 200 pixels the finger
        // moved.
        assertEquals(y + 200, rs.scroll.y);

        // a quick flick: the page goes on moving after the finger lifts
        y = rs.scroll.y;
        // The same kind of drag with 2 as the last argument instead of 5 is the quick flick. While
        // the finger is down, the page must follow it exactly, 300 pixels.
        drag(a, 240, 600, 300, 2);
        int lifted = rs.scroll.y;
        assertEquals(y + 300, lifted);
        // Moving the clock on 100 ms and idling lets the fling continue, so the page must end more
        // than 50 pixels past where the finger lifted.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        idle();
        assertTrue(rs.scroll.y > lifted + 50);

        y = rs.scroll.y;
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        // One up key moves back more than 400 pixels, but on this tall page it stays on page 2.
        assertTrue(rs.scroll.y < y - 400);
        assertEquals(2, rs.pageNum);
    }

    /**
     * Builds a two-finger gesture centred at x 240, y 400. The first finger goes down, the second
     * joins d0 apart, both move to d1 apart, the second lifts, then the first lifts, with events
     * 10 ms apart.
     */
    private static void pinch(RenderScreen a, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240 - d0 / 2, 400, 0));
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
        }
        // The pointer index 1 in the action's index bits marks the second finger as the one going
        // down and up.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            float d = i == 0 ? d0 : d1;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int j = 0; j < 2; j++) {
                coords[j] = new MotionEvent.PointerCoords();
                // For example, with d 100 the fingers are at x 190 and x 290.
                coords[j].x = 240 + (j == 0 ? -d : d) / 2;
                coords[j].y = 400;
            }
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (i + 1), actions[i], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 240 - d1 / 2, 400, 0));
        idle();
    }

    @Test
    public void zoomsByMenuButtonsAndPinch() throws Exception {
        // VersionHelper.init reads this feature, and FeatureHelper.hasMultiTouchByDellFbw needs it
        // along with the SDK level, so it is set before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        RenderScreen a = open(Uri.fromFile(write(doc(1, 612, 792, false), "zoom.pdf")));
        RenderState rs = view(a).getRenderState();
        // Level 0 is fit page.
        assertEquals(0, rs.zoomLevel);
        menu(a, "Fit width");
        assertEquals(rs.rc.calcFitWidthZoomLevel(), rs.zoomLevel);
        assertTrue(rs.zoomLevel > 0);
        menu(a, "Fit page");
        assertEquals(0, rs.zoomLevel);

        ZoomControls zc = view(a).getToolbar().zoomControls;
        assertEquals(View.VISIBLE, zc.getVisibility());
        // Child 0 is zoom out and child 1 is zoom in; at level 0, zoom out starts disabled.
        View out = zc.getChildAt(0), in = zc.getChildAt(1);
        assertFalse(out.isEnabled());
        int steps = 0;
        // Each click on zoom in must raise the level until the button disables itself. That must
        // take at least 3 steps and end at 15000.
        for (int level = 0; in.isEnabled(); steps++) {
            in.performClick();
            idle();
            assertTrue(rs.zoomLevel > level);
            level = rs.zoomLevel;
        }
        assertTrue(steps >= 3);
        assertEquals(15000, rs.zoomLevel);
        assertTrue(out.isEnabled());
        // Zoom out is clicked back down in the same way until it disables at level 0.
        for (int level = rs.zoomLevel; out.isEnabled(); ) {
            out.performClick();
            idle();
            assertTrue(rs.zoomLevel < level);
            level = rs.zoomLevel;
        }
        assertEquals(0, rs.zoomLevel);
        assertTrue(in.isEnabled());

        // two fingers spread from 100 to 300 pixels apart
        pinch(a, 100, 300);
        // Spreading the fingers from 100 to 300 pixels apart must more than double the whole-page
        // level.
        assertTrue(rs.zoomLevel > 2 * rs.rc.calcWholePageZoomLevel());
    }

    @Test
    public void goesToTheGivenPage() throws Exception {
        RenderScreen a = open(Uri.fromFile(write(doc(3, 612, 792, false), "pages.pdf")));
        menu(a, "Go to page");
        AlertDialog d = dialog();
        assertEquals("Page number (1 to 3):",
                ((TextView) d.findViewById(ResourceHelper.getViewId("cer_page_label"))).getText().toString());
        EditText edit = (EditText) d.findViewById(ResourceHelper.getViewId("cer_page_edit"));
        edit.setText("3");
        // Enter typed in the edit field confirms the dialog without the OK button.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForPage(a, 3);
        assertEquals("3/3", label(a));

        // Both an empty entry and 4, past the last of 3 pages, must show the invalid-page error.
        // After it is dismissed, the activity stays open on page 3. bad is passed as the assertion
        // message so a failure names the input.
        for (String bad : new String[] {"", "4"}) {
            menu(a, "Go to page");
            ((EditText) dialog().findViewById(ResourceHelper.getViewId("cer_page_edit"))).setText(bad);
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(bad, string("cer_err_invalid_page_num"), message(dialog()));
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
            assertFalse(a.isFinishing());
            assertEquals(3, view(a).getPageNum());
        }
    }

    @Test
    public void backClosesAndReopeningRestoresTheView() throws Exception {
        Uri uri = Uri.fromFile(write(doc(3, 612, 3000, false), "recent.pdf"));
        // The controller is kept so the first activity's lifecycle can be run to destroy.
        ActivityController<RenderScreen> c = start(uri);
        RenderScreen a = c.get();
        waitForPage(a, 1);
        menu(a, "Go to page");
        ((EditText) dialog().findViewById(ResourceHelper.getViewId("cer_page_edit"))).setText("2");
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForPage(a, 2);
        menu(a, "Fit width");
        drag(a, 240, 600, 300, 5);
        RenderState rs = view(a).getRenderState();
        // dy is the scroll offset inside page 2's device rectangle. Requiring more than 200 makes
        // the restore check meaningful rather than a match at the page top.
        int zoom = rs.zoomLevel, dy = rs.scroll.y - rs.rc.getDevRect(2, true).y;
        assertTrue(dy > 200);

        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        // Back both finishes the activity and unloads the document.
        assertFalse(rs.docLoaded);
        c.pause().stop().destroy();

        RenderScreen b = start(uri).get();
        waitForPage(b, 2);
        rs = view(b).getRenderState();
        // A new activity for the same Uri must come back on page 2 with the same zoom and the same
        // offset inside the page.
        assertEquals(zoom, rs.zoomLevel);
        assertEquals(dy, rs.scroll.y - rs.rc.getDevRect(2, true).y);
    }
}
