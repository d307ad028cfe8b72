/*
 * Robolectric tests for the properties, about, help and link features of RenderScreen. Each test
 * writes a generated PDF to a file and opens it by its file Uri. It then drives the screen with
 * menu picks, keys and touches. Results are read either from the newest dialog or from the intent
 * that the shadow activity recorded as started.
 */
package com.qo.android.am.pdflib.app;

import static com.qo.android.am.pdflib.app.Viewer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qo.android.am.pdflib.pdf.TestPdf;
import com.qo.android.base.ResourceHelper;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 7 (properties), 8 (about and help) and 9 (links). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MenuLinkTest {

    /**
     * Finds the TextView by its resource name through ResourceHelper.getViewId, which throws
     * IllegalArgumentException for an unknown name, so a missing field fails loudly.
     */
    private static String text(AlertDialog d, String id) {
        return ((TextView) d.findViewById(ResourceHelper.getViewId(id))).getText().toString();
    }

    @Test
    public void propertiesShowTheDocumentInformation() throws Exception {
        RenderScreen a = open(Uri.fromFile(write(doc(1, 612, 792, false), "info.pdf")));
        menu(a, "Properties");
        AlertDialog d = dialog();
        assertEquals("Test title", text(d, "cer_prop_title"));
        assertEquals("Test author", text(d, "cer_prop_author"));
        assertEquals("Test subject", text(d, "cer_prop_subject"));
        assertEquals("one two", text(d, "cer_prop_keywords"));
        // The expected modified time is built in UTC, and clear() zeroes milliseconds and all
        // unset fields. Formatting it with the default locale's short date and medium time makes
        // the check follow the test machine's locale.
        GregorianCalendar mod = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        mod.clear();
        mod.set(2024, 0, 2, 3, 4, 5);
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(mod.getTime()),
                text(d, "cer_prop_modified"));
    }

    @Test
    public void aboutAndHelpShow() throws Exception {
        RenderScreen a = open(Uri.fromFile(write(doc(1, 612, 792, false), "about.pdf")));
        menu(a, "About");
        // processAbout shows the app name, a newline and the version line.
        assertEquals("PDF Viewer\nVersion 1.0", message(dialog()));
        // The about dialog is dismissed first so that dialog() then returns the help dialog.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        menu(a, "Help");
        assertEquals(string("cer_help_text"), message(dialog()));
    }

    private static void assertOpened(RenderScreen a, String uri) {
        // getNextStartedActivity consumes the recorded intent, so each call checks a fresh start.
        // If nothing was started, the null intent fails at getAction.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void linksOpenByKeysAndByTap() throws Exception {
        RenderScreen a = open(Uri.fromFile(write(doc(1, 612, 792, true), "link.pdf")));
        // Pressing down and then Enter must start a view intent for the page's link.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertOpened(a, "http://example.com/1");

        Point p = at(a, 222, 300, 612);
        // A short tap: down, 150 ms of main-looper time, then up with an event time 150 ms later.
        long t = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, p.x, p.y, t, t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(a, MotionEvent.ACTION_UP, p.x, p.y, t, t + 150);
        idle();
        assertOpened(a, "http://example.com/1");

        // with no app for the link, Enter does nothing
        shadowOf(a.getApplication()).checkActivities(true);
        key(a, KeyEvent.KEYCODE_ENTER);
        assertNull(shadowOf(a).getNextStartedActivity());

        // a link over nothing is left out of the reading view's list, and so is its highlight
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R /Annots [6 0 R] >>");
        pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        pdf.addStream("", TestPdf.bytes("BT /F1 48 Tf 72 672 Td (Page) Tj ET"), false);
        pdf.add("<< /Type /Annot /Subtype /Link /Rect [72 300 372 400] /A << /S /URI /URI (http://example.com/x) >> >>");
        pdf.setTrailer("/Root 1 0 R");
        RenderScreen b = open(Uri.fromFile(write(pdf.build(false, false), "emptylink.pdf")));
        key(b, KeyEvent.KEYCODE_DPAD_DOWN);
        view(b).setReadMode(true);
        // Nothing is asserted here; the steps must simply complete without throwing.
        screen(b);
    }
}
