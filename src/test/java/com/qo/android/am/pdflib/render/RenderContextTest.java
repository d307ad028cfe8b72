/*
 * Builds small PDFs with TestPdf, loads one page through CpdfRender, and draws it with
 * RenderContext into its bitmap bm, which the tests then read pixel by pixel. Observer gathers the
 * codes that loading and drawing report. load waits for code 15 after loadPdfPage, and each
 * drawPages call is followed by a wait for code 12. The first test reflows a wide paragraph into a
 * 200-pixel column of the reading view. The second test draws a clipped page in two passes, split
 * at every object boundary, and requires the same pixels as a single pass.
 */
package com.qo.android.am.pdflib.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.pdf.TestPdf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pages loaded by CpdfRender and drawn by RenderContext as the viewer does: the reading view of a
 * wide paragraph reflowed into a narrow width, and a page with clips drawn in two passes.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderContextTest
{
    /**
     * Width and height, in pixels, of the window given to each RenderContext.
     */
    private static final int SIZE = 400;

    /** Records the codes that the loader and the render thread report. */
    static class Observer implements PDFObserver
    {
        /**
         * A set, so repeated reports of one code are kept only once.
         */
        final Set<Integer> codes = new HashSet<Integer>();

        public synchronized void pdfUpdate(int action, int data)
        {
            codes.add(action);
        }

        public boolean pdfCancelled()
        {
            return false;
        }

        synchronized boolean has(int code)
        {
            return codes.contains(code);
        }

        /**
         * Polls every 10 ms for up to 2000 tries (about 20 s). The code is then removed, so a
         * later wait for the same code needs a new report.
         */
        void waitFor(int code) throws InterruptedException
        {
            for (int i = 0; i < 2000 && !has(code); ++i) {
                Thread.sleep(10);
            }
            assertTrue("code " + code, has(code));
            synchronized (this) {
                codes.remove(code);
            }
        }
    }

    private static File makePdf() throws Exception
    {
        // TL sets a 14 pt leading, and each ' moves to the next line before showing, so six long
        // lines fall from y = 380 on a 600 pt wide page.
        StringBuilder para = new StringBuilder("BT /F1 12 Tf 14 TL 10 380 Td");
        for (int i = 0; i < 6; ++i) {
            para.append(" (words that run across the whole width of this wide page, line " + i + ") '");
        }
        para.append(" ET");
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>");
        // Page 1 has no contents; it only takes up room before page 2 in the reading view.
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 600 400] /Contents 5 0 R"
                + " /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>");
        pdf.addStream("", TestPdf.bytes(para.toString()), true);
        pdf.setTrailer("/Root 1 0 R");
        File file = File.createTempFile("render-context", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf.build(false, false));
        return file;
    }

    private static CpdfRender load(Observer observer, File file, int pageNum, boolean readMode) throws Exception
    {
        CpdfRender pdfRender = new CpdfRender(new RgxFontDict(), false, 8000000);
        pdfRender.loadFile(file.getPath(), null, observer);
        // readMode is passed as the last argument, so the same helper loads pages for both the
        // reading view and the page view.
        pdfRender.loadPdfPage(pageNum, 300, 300, false, readMode);
        observer.waitFor(15);
        return pdfRender;
    }

    /**
     * Counts pixels with a red channel under 128: black text, and also pure blue or green fills.
     */
    private static int ink(Bitmap bm, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                n += Color.red(bm.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Allows under 40 of difference per channel, to absorb edge blending when the page is scaled.
     */
    private static boolean near(int pixel, int r, int g, int b)
    {
        return Math.abs(Color.red(pixel) - r) < 40 && Math.abs(Color.green(pixel) - g) < 40
            && Math.abs(Color.blue(pixel) - b) < 40;
    }

    @Test
    public void drawsTheReadingViewInsideTheWidth() throws Exception
    {
        Observer observer = new Observer();
        // Page 2 is the wide 600 x 400 page, loaded for the reading view.
        CpdfRender pdfRender = load(observer, makePdf(), 2, true);
        RenderContext rc = new RenderContext(observer, pdfRender, SIZE, SIZE, 0, 0, false);
        int width = 200;
        // Reflows page 2 at a zoom of 100 times ZOOMSCALE into a width of 200 pixels, half the
        // 400-pixel window.
        rc.calcReflow(100 * RenderContext.ZOOMSCALE, 2, width, true);
        // the reflowed page 2 lies below a screen's height for page 1
        rc.drawPages(null, new XYPoint(0, rc.getDevRect(2, true).y), null);
        observer.waitFor(12);

        // Columns 0 to 200 across the full height must hold more than 200 dark pixels of text.
        assertTrue("text inside the width", ink(rc.bm, 0, 0, width, SIZE) > 200);
        // the page border runs along the window's edges
        assertEquals("nothing beyond it", 0, ink(rc.bm, width + 1, 4, SIZE - 4, SIZE));
        pdfRender.close();
    }

    @Test
    public void drawingResumedAfterAnyObjectEqualsOnePass() throws Exception
    {
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R >>");
        // The outer clip is the square 10..50; red fills it; a nested clip 20..30 gets blue; after
        // Q, green at x 40..100 shows only in x 40..50; after the outer Q, an unclipped blue
        // square sits at 60..90.
        pdf.addStream("", TestPdf.bytes("q 10 10 40 40 re W n 1 0 0 rg 0 0 100 100 re f q 20 20 10 10 re W n"
                + " 0 0 1 rg 0 0 100 100 re f Q 0 1 0 rg 40 0 60 100 re f Q 0 0 1 rg 60 60 30 30 re f"), false);
        pdf.setTrailer("/Root 1 0 R");
        File file = File.createTempFile("render-split", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf.build(false, false));
        Observer observer = new Observer();
        CpdfRender pdfRender = load(observer, file, 1, false);
        // The loop shortens and refills this same vector, so the drawing sees only the objects
        // present at the time of each pass.
        Vector objs = pdfRender.getObjs(1);
        Vector all = new Vector(objs);
        int[] whole = null;
        // the objects up to k in one pass, the rest in a pass resumed as on a progress report
        for (int k = all.size(); k > 0; --k) {
            objs.setSize(k);
            RenderContext rc = new RenderContext(observer, pdfRender, SIZE, SIZE, 0, 0, false);
            rc.calcPage(0, 1);
            rc.drawPages(null, new XYPoint(0, 0), null);
            observer.waitFor(12);
            // The rest of the objects are put back, and after reset(false) the second drawPages
            // continues with them.
            objs.addAll(all.subList(k, all.size()));
            rc.reset(false);
            rc.drawPages(null, new XYPoint(0, 0), null);
            observer.waitFor(12);
            int[] pixels = new int[SIZE * SIZE];
            rc.bm.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            if (whole == null) {
                XYRect page = rc.getDevRect(1, true);
                // Device pixels per point, since the page is 100 pt wide.
                float scale = page.width / 100f;
                // (15, 85) from the top is user point (15, 15): inside the outer clip, outside the
                // blue clip (20..30), and left of green (from x 40), so it is red.
                assertTrue(near(rc.bm.getPixel(page.x + Math.round(15 * scale), page.y + Math.round(85 * scale)), 255, 0, 0));
                // (80, 80) from the top is user point (80, 20): below the unclipped blue square
                // (60..90), and green is clipped off there, so it stays white.
                assertTrue(near(rc.bm.getPixel(page.x + Math.round(80 * scale), page.y + Math.round(80 * scale)), 255, 255, 255));
                whole = pixels;
            } else {
                // Every split point must give exactly the same pixels as the single pass.
                assertArrayEquals("split after " + k, whole, pixels);
            }
        }
        pdfRender.close();
    }
}
