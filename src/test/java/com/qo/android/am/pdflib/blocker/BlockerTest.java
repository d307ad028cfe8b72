/*
 * Builds a one-page PDF in memory and checks the page's text layer, which the tests call the
 * blocker. `load` writes five objects, a cross-reference table and a trailer by hand, then passes
 * the bytes to `CpdfRender`. Its observer counts down a latch on action 10, and `load` waits on
 * that latch after asking for page 1. The tests then check link rectangles, selection, search, the
 * text-only mode and reflow. Their expected pixels come from PDF points through `PX`, with y
 * flipped as 792 minus y because PDF space runs bottom-up and pixels run top-down. `close`
 * releases whichever renderer the test loaded last.
 */
package com.qo.android.am.pdflib.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.RgxFontDict;
import com.qo.android.am.pdflib.render.TextObj;
import com.qo.android.am.pdflib.render.XYRect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads one-page PDFs through CpdfRender as the viewer does (user space at 300 DPI, so a point
 * is 300 / 72 pixels) and queries the page's blocker.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockerTest
{
    /**
     * Pixels per point at 300 DPI. For example, 72 pt becomes 300 px and 192 pt becomes 800 px.
     */
    private static final float PX = 300f / 72f;
    /** Three lines of 12 point Helvetica at baselines 700, 686 and 672. */
    private static final String LINES = "BT /F1 12 Tf 72 700 Td (Hello brave new World) Tj 0 -14 Td (hello again, world!) Tj"
        + " 0 -14 Td (worldwide again) Tj ET";
    /**
     * The reflow test expects the reflowed characters to equal this text with its spaces removed,
     * so it checks word order but not the space between words.
     */
    private static final String PARAGRAPH = "The quick brown fox jumps over the lazy dog and then runs far away";

    /**
     * Set by each `load` and released in `close`. A test that loads twice must close the first
     * renderer itself, because `close` only reaches the last one.
     */
    private CpdfRender pdfRender;

    /**
     * A page of 612 x 792 points with the given content and further page entries, loaded (text
     * only or in full) until its blocks are ready.
     */
    private CpdfRender load(String content, String entries, boolean bTextOnly) throws Exception
    {
        // Objects 1 to 5 in this order, since each object number is its index plus one. The
        // content's `/Length` uses the character count, which equals the byte count only because
        // ISO-8859-1 writes one byte per character.
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R " + entries + " >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "0 6" covers objects 0 to 5, with entry 0 as the free head of generation 65535. Adding
        // an object means changing this count and the trailer's `/Size 6` as well.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objs.length; ++i) {
            // Records the object's byte offset before writing it. The format gives every entry
            // exactly 20 bytes: ten digits, space, five digits, space, "n", space, newline.
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The offset of the "xref" keyword, which is the number `startxref` must give.
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        final CountDownLatch blocksReady = new CountDownLatch(1);
        pdfRender = new CpdfRender(new RgxFontDict(), false, 2000000);
        pdfRender.loadMem(out.toByteArray(), "test.pdf", new PDFObserver()
        {
            public void pdfUpdate(int action, int actionData)
            {
                if (action == 10) {
                    blocksReady.countDown();
                }
            }

            public boolean pdfCancelled()
            {
                return false;
            }
        });
        pdfRender.loadPdfPage(1, 300, 300, bTextOnly, false);
        // `await` returns false after 20 s without action 10, so the test fails instead of
        // hanging.
        assertTrue("blocks ready", blocksReady.await(20, TimeUnit.SECONDS));
        return pdfRender;
    }

    @After
    public void close()
    {
        // Null when the test failed before `load` assigned the field, since JUnit makes a new
        // instance for each test.
        if (pdfRender != null) {
            pdfRender.close();
        }
    }

    private static void assertRect(float x0, float y0, float x1, float y1, XYRect r)
    {
        // Each edge may be off by up to 2 pixels. The far corner is checked through `x + width`
        // and `y + height`.
        assertEquals(x0, r.x, 2);
        assertEquals(y0, r.y, 2);
        assertEquals(x1, r.x + r.width, 2);
        assertEquals(y1, r.y + r.height, 2);
    }

    @Test
    public void linkRectsAreTheUriLinksInUserSpace() throws Exception
    {
        // Only the URI link is expected; the `/Dest` link is not reported by `getLinkRects`. For
        // example, `/Rect [72 600 172 620]` becomes x 300 to 716.7 and y (792 - 620) * PX = 716.7
        // to (792 - 600) * PX = 800.
        load(LINES, "/Annots [<< /Subtype /Link /Rect [72 600 172 620] /A << /S /URI /URI (http://example.com/a) >> >>"
            + " << /Subtype /Link /Rect [72 500 172 520] /Dest [3 0 R /Fit] >>]", false);
        Vector links = pdfRender.getLinkRects(false, 1);
        assertEquals(1, links.size());
        PageRect link = (PageRect)links.elementAt(0);
        assertEquals("http://example.com/a", link.str);
        assertEquals(1, link.rects.size());
        assertRect(72 * PX, (792 - 620) * PX, 172 * PX, (792 - 600) * PX, (XYRect)link.rects.elementAt(0));
    }

    /**
     * Joins the hit texts with a trailing '|', so no hits give "" and two hits give "a|b|".
     */
    private static String strs(Vector pageRects)
    {
        StringBuilder s = new StringBuilder();
        for (Object pageRect : pageRects) {
            s.append(((PageRect)pageRect).str).append('|');
        }
        return s.toString();
    }

    @Test
    public void selectionAcrossTwoLinesGivesBothLinesInOrder() throws Exception
    {
        load(LINES, "", false);
        // from above the first baseline to below the second: lines 1 and 2, not line 3
        PageRect sel = pdfRender.getSelectedText(new RectF(60 * PX, (792 - 708) * PX, 500 * PX, (792 - 684) * PX), false, false, 1);
        assertEquals("Hello brave new World\nhello again, world!", sel.str);
        assertEquals(2, sel.rects.size());
        XYRect r1 = (XYRect)sel.rects.elementAt(0), r2 = (XYRect)sel.rects.elementAt(1);
        assertEquals(72 * PX, r1.x, 2);
        // each rectangle holds its own baseline only
        assertTrue(r1.y < (792 - 700) * PX && r1.y + r1.height > (792 - 700) * PX && r1.y + r1.height < (792 - 686) * PX);
        assertTrue(r2.y > (792 - 700) * PX && r2.y < (792 - 686) * PX && r2.y + r2.height > (792 - 686) * PX);
        // A rectangle over blank space near the page top yields null rather than an empty result.
        assertNull(pdfRender.getSelectedText(new RectF(300 * PX, 10 * PX, 400 * PX, 40 * PX), false, false, 1));
        int texts = 0;
        for (Object obj : pdfRender.getObjs(1)) {
            texts += obj instanceof TextObj ? 1 : 0;
        }
        assertEquals("a text object per line", 3, texts);
        // a page turned by /Rotate 90 reads from its right edge, also across paragraphs
        pdfRender.close();
        load(LINES.replace("-14 Td (worldwide", "-40 Td (worldwide"), "/Rotate 90", false);
        assertEquals("Hello brave new World\nhello again, world!\nworldwide again",
            pdfRender.getSelectedText(new RectF(0, 0, 792 * PX, 612 * PX), false, false, 1).str);
    }

    @Test
    public void searchFindsHitsByCaseWordAndPattern() throws Exception
    {
        load(LINES, "", false);
        // The match text is reported as it appears on the page. With the second flag false,
        // "HELLO" finds both spellings.
        assertEquals("Hello|hello|", strs(pdfRender.makeSearchRects("HELLO", false, false, false, 1)));
        Vector exact = pdfRender.makeSearchRects("hello", true, false, false, 1);
        assertEquals("hello|", strs(exact));
        assertTrue(((PageRect)exact.elementAt(0)).y > (792 - 700) * PX);
        assertEquals("World|world|world|", strs(pdfRender.makeSearchRects("world", false, false, false, 1)));
        // The third flag drops "worldwide", where "world" is only part of a word.
        assertEquals("World|world|", strs(pdfRender.makeSearchRects("world", false, true, false, 1)));
        // The fourth flag treats the query as a pattern.
        assertEquals("again|again|", strs(pdfRender.makeSearchRects("a[a-z]+n", false, false, true, 1)));
        Vector across = pdfRender.makeSearchRects("world hello", false, false, false, 1);
        assertEquals("World hello|", strs(across));
        assertEquals(2, ((PageRect)across.elementAt(0)).rects.size());
    }

    @Test
    public void textOnlyBlockerServesSearchButNotSelection() throws Exception
    {
        load(LINES, "", true);
        assertTrue(pdfRender.isTextOnly(1));
        assertEquals("Hello|hello|", strs(pdfRender.makeSearchRects("hello", false, false, false, 1)));
        // Search works in text-only mode, but even a whole-page selection returns null.
        assertNull(pdfRender.getSelectedText(new RectF(0, 0, 612 * PX, 792 * PX), false, false, 1));
    }

    @Test
    public void reflowSetsWordsInOrderWithinTheWidth() throws Exception
    {
        // One `Tj` at 10 pt starting at x 40, so every line break comes from reflow.
        load("BT /F1 10 Tf 40 700 Td (" + PARAGRAPH + ") Tj ET", "", false);
        int prevHeight = 0, prevLines = 0;
        // Widths shrink in turn. Each must give more lines and a greater height than the last,
        // starting from 0.
        for (int width : new int[] {1200, 400, 250}) {
            int height = pdfRender.makeReflowBlocks(width, 160, 300, 160, 1);
            StringBuilder text = new StringBuilder();
            int lines = 0;
            for (Object block : pdfRender.getReflowBlocks(1)) {
                assertEquals(1, ((ReflowBlockObj)block).type);
                for (Object line : ((ReflowBlockObj)block).objs) {
                    ++lines;
                    for (Object obj : ((ReflowTextLineObj)line).textObjs) {
                        TextObj t = (TextObj)obj;
                        // Each glyph run's box must lie between 0 and the width passed to
                        // `makeReflowBlocks`.
                        assertTrue(t.bbox.x >= 0 && t.bbox.x + t.bbox.width <= width);
                        for (int i = 0; i < t.numChars; ++i) {
                            text.append(t.unicodes[i]);
                        }
                    }
                }
            }
            assertEquals(PARAGRAPH.replace(" ", ""), text.toString());
            assertTrue(height > prevHeight && lines > prevLines);
            prevHeight = height;
            prevLines = lines;
        }
    }
}
