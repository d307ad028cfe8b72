package com.qo.android.am.pdflib.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.qo.android.am.pdflib.pdf.TestPdf;
import com.qo.android.am.pdflib.render.XYRect;
import com.qo.android.base.ResourceHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs RenderScreen as a person would: an ACTION_VIEW intent on a file, the licence accepted with
 * its button, the main looper run until the page is drawn; and makes the test documents.
 */
public class Viewer {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    /**
     * n pages of w x h points. Page k shows "Page k" in black 48 pt type at (72, 120) from the
     * top left, a red box at (72, 200)-(372, 400) that links to http://example.com/k when links
     * is set, a blue line 12 pt wide at y 460 from x 72 to 540 and a green image at (400, 60)-(500,
     * 160). The information dictionary has a title, author, subject, keywords and date.
     */
    public static byte[] doc(int n, int w, int h, boolean links) {
        TestPdf pdf = new TestPdf();
        StringBuilder kids = new StringBuilder();
        for (int k = 0; k < n; k++) {
            kids.append(6 + 3 * k).append(" 0 R ");
        }
        pdf.add("<< /Type /Catalog /Pages 3 0 R >>");
        pdf.add("<< /Title (Test title) /Author (Test author) /Subject (Test subject)"
                + " /Keywords (one two) /ModDate (D:20240102030405Z) >>");
        pdf.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " /MediaBox [0 0 " + w + " " + h + "] >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        byte[] green = new byte[12];
        for (int i = 1; i < 12; i += 3) {
            green[i] = (byte) 160;
        }
        pdf.addStream("/Type /XObject /Subtype /Image /Width 2 /Height 2 /ColorSpace /DeviceRGB"
                + " /BitsPerComponent 8", green, false);
        for (int k = 1; k <= n; k++) {
            int obj = 6 + 3 * (k - 1);
            pdf.add("<< /Type /Page /Parent 3 0 R /Resources << /Font << /F1 4 0 R >> /XObject << /Im1 5 0 R >> >>"
                    + " /Contents " + (obj + 1) + " 0 R" + (links ? " /Annots [" + (obj + 2) + " 0 R]" : "") + " >>");
            pdf.addStream("", TestPdf.bytes("BT /F1 48 Tf 72 " + (h - 120) + " Td (Page " + k + ") Tj ET"
                    + " 1 0 0 rg 72 " + (h - 400) + " 300 200 re f"
                    + " 0 0 1 RG 12 w 72 " + (h - 460) + " m 540 " + (h - 460) + " l S"
                    + " q 100 0 0 100 400 " + (h - 160) + " cm /Im1 Do Q"), true);
            pdf.add("<< /Type /Annot /Subtype /Link /Rect [72 " + (h - 400) + " 372 " + (h - 200) + "]"
                    + " /A << /S /URI /URI (http://example.com/" + k + ") >> >>");
        }
        pdf.setTrailer("/Root 1 0 R /Info 2 0 R");
        return pdf.build(false, false);
    }

    public static File write(byte[] data, String name) throws Exception {
        File dir = Files.createTempDirectory("viewer").toFile();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        f.deleteOnExit();
        return f;
    }

    /** Starts RenderScreen on uri and accepts the licence, without waiting for the page. */
    public static ActivityController<RenderScreen> start(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ActivityController<RenderScreen> c = Robolectric.buildActivity(RenderScreen.class, intent).setup();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        if (licence != null && licence.isShowing()) {
            clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        }
        return c;
    }

    /** Starts RenderScreen on uri and runs until page 1 is drawn. */
    public static RenderScreen open(Uri uri) {
        RenderScreen a = start(uri).get();
        waitForPage(a, 1);
        return a;
    }

    public static RenderView view(Activity a) {
        return (RenderView) a.findViewById(ResourceHelper.getViewId("cer_render_view"));
    }

    /** The dialog on top, which must be showing. */
    public static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog shows", d != null && d.isShowing());
        return d;
    }

    public static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    public static void clickLatestDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    public static String string(String name) {
        return RuntimeEnvironment.getApplication().getString(ResourceHelper.getStringId(name));
    }

    /** Picks the menu entry with this title, as the options menu offers it. */
    public static void menu(Activity a, String title) {
        Menu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                a.onOptionsItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The window point of page point (x, y), in points from the shown page's top left. */
    public static Point at(Activity a, float x, float y, float pageWidth) {
        Rect r = page(a);
        float scale = r.width() / pageWidth;
        return new Point(Math.round(r.left + x * scale), Math.round(r.top + y * scale));
    }

    public static void touch(Activity a, int action, float x, float y, long downTime, long time) {
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at (x, y0), moved to (x, y1) in steps of 10 ms and lifted. */
    public static void drag(Activity a, float x, float y0, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, x, y0, t, t);
        for (int i = 1; i <= steps; i++) {
            touch(a, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / steps, t, t + 10 * i);
        }
        touch(a, MotionEvent.ACTION_UP, x, y1, t, t + 10 * steps);
    }

    public static void key(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, drawing the window as the screen would, until cond holds (20 s at most). */
    public static void waitFor(Activity a, String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            screen(a);
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until page pageNum is loaded and rendered. */
    public static void waitForPage(Activity a, int pageNum) {
        RenderState rs = view(a).getRenderState();
        waitFor(a, "page " + pageNum, () -> rs.docLoaded && rs.pageNum == pageNum && rs.pageFinished
                && !rs.rc.isRendering());
    }

    /** Runs until a dialog with this message shows. */
    public static AlertDialog waitForDialog(Activity a, String msg) {
        waitFor(a, "the dialog " + msg, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && msg.equals(message(d));
        });
        return dialog();
    }

    /** The shown page's rectangle in the window. */
    public static Rect page(Activity a) {
        RenderState rs = view(a).getRenderState();
        XYRect r = rs.rc.getDevRect(rs.pageNum, true);
        int[] loc = new int[2];
        view(a).getLocationInWindow(loc);
        Rect rect = new Rect(r.getRect());
        rect.offset(loc[0] - rs.scroll.x, loc[1] - rs.scroll.y);
        return rect;
    }

    /** Pixels of bm that are not white inside rect less a 4 pixel margin. */
    public static int ink(Bitmap bm, Rect rect) {
        int n = 0;
        for (int y = Math.max(0, rect.top + 4); y < Math.min(bm.getHeight(), rect.bottom - 4); y++) {
            for (int x = Math.max(0, rect.left + 4); x < Math.min(bm.getWidth(), rect.right - 4); x++) {
                int c = bm.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 700) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Whether c is within 60 of rgb in each channel. */
    public static boolean near(int c, int rgb) {
        return Math.abs(Color.red(c) - Color.red(rgb)) < 60 && Math.abs(Color.green(c) - Color.green(rgb)) < 60
                && Math.abs(Color.blue(c) - Color.blue(rgb)) < 60;
    }

    /** The window as drawn now, at 480 x 800. */
    public static Bitmap screen(Activity a) {
        View decor = a.getWindow().getDecorView();
        if (decor.getWidth() != WIDTH || decor.getHeight() != HEIGHT) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, WIDTH, HEIGHT);
        }
        Bitmap bm = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        return bm;
    }
}
