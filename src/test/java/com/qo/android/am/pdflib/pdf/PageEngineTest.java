package com.qo.android.am.pdflib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.RenderComps;
import com.qo.android.am.pdflib.render.RenderObj;
import com.qo.android.am.pdflib.render.RgxFontDict;
import com.qo.android.am.pdflib.render.TextObj;
import com.qo.android.am.pdflib.render.XYPoint;
import com.qo.android.am.pdflib.render.XYRect;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page engine as the viewer drives it: CpdfRender loads a page on its loader thread through
 * PDFDoc.displayPage and the interpreter, then the page's objects are drawn into a bitmap as
 * RenderContext does in page mode, and pixels are checked. Also a load cancelled part-way and a
 * page whose content cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class PageEngineTest
{
    /*
     * 100 x 100 pt pages. Page 1: fills, a stroke, Helvetica text, a Separation (PostScript tint
     * transform) and an Indexed colour, a clip inside q / Q and a form XObject whose /BBox clips.
     * Page 2: many operators. Page 3: /Contents is not a stream.
     */
    private static final String PAGE1 =
        "1 0 0 rg 10 10 30 20 re f\n" +
        "0 0 1 RG 4 w 50 50 m 90 50 l S\n" +
        "BT /F1 24 Tf 0 g 10 60 Td (HI) Tj 1 0 0 1 10 40 Tm 3 Tr (hidden) Tj ET\n" +
        "/CS0 cs 1 scn 50 10 20 20 re f\n" +
        "/CS1 cs 1 sc 75 10 20 20 re f\n" +
        "q 10 85 20 10 re W n 0 0 1 rg 0 0 100 100 re f Q\n" +
        "0 1 0 rg 60 85 10 10 re f\n" +
        "/Fm1 Do\n";

    private static File makePdf() throws Exception
    {
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 2000; ++i) {
            many.append("0 0 1 1 re f\n");
        }
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R 5 0 R 7 0 R] /Count 3 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources <<" +
                " /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >>" +
                " /ColorSpace << /CS0 [/Separation /Spot /DeviceRGB 9 0 R]" +
                " /CS1 [/Indexed /DeviceRGB 1 <FF0000 00FFFF>] >>" +
                " /XObject << /Fm1 10 0 R >> >> >>");
        pdf.addStream("", TestPdf.bytes(PAGE1), true);
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 6 0 R >>");
        pdf.addStream("", TestPdf.bytes(many.toString()), true);
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 8 0 R >>");
        pdf.add("<< /Length 10 >>");
        // tint t -> RGB (0, t, 0)
        pdf.addStream("/FunctionType 4 /Domain [0 1] /Range [0 1 0 1 0 1]", TestPdf.bytes("{ 0 exch 0 }"), false);
        pdf.addStream("/Type /XObject /Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 60 60]",
                      TestPdf.bytes("1 0 1 rg 0 0 20 20 re f"), false);
        pdf.setTrailer("/Root 1 0 R");
        File file = File.createTempFile("page-engine", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), pdf.build(false, false));
        return file;
    }

    /*
     * Records the observer codes; optionally asks for another page at the first progress report.
     */
    private static class Observer implements PDFObserver
    {
        final Vector<Integer> codes = new Vector<Integer>();
        CpdfRender pdfRender;
        int switchToPage;
        Vector partialObjs;

        public synchronized void pdfUpdate(int action, int actionData)
        {
            codes.addElement(action);
            if (action == 6 && switchToPage != 0) {
                int page = switchToPage;
                switchToPage = 0;
                partialObjs = pdfRender.getRenderOutputDev().getObjs();
                pdfRender.loadPdfPage(page, 300, 300, false, false);
            }
        }

        public boolean pdfCancelled()
        {
            return false;
        }

        void waitFor(int code) throws InterruptedException
        {
            for (int i = 0; i < 600 && !codes.contains(code); ++i) {
                Thread.sleep(50);
            }
            assertTrue("no action " + code + " in " + codes, codes.contains(code));
        }
    }

    /*
     * Draws the page's objects at 72 dpi, so a device pixel is a point from the top left.
     */
    private static Bitmap draw(CpdfRender pdfRender, int page)
    {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        RenderComps comps = new RenderComps(canvas, new Paint(), bitmap, null);
        XYRect rect = new XYRect(0, 0, 100, 100);
        comps.setParms(72, 300, 0, 0, rect, rect, new XYPoint(0, 0));
        int saveCount = canvas.save();
        for (Object obj : pdfRender.getObjs(page)) {
            ((RenderObj)obj).render(comps, pdfRender.getGlyphRenderComps());
        }
        canvas.restoreToCount(saveCount);
        return bitmap;
    }

    private static void assertColor(Bitmap bitmap, int x, int y, int rgb)
    {
        assertEquals("pixel " + x + "," + y, Integer.toHexString(0xff000000 | rgb), Integer.toHexString(bitmap.getPixel(x, y)));
    }

    private static int darkPixels(Bitmap bitmap, int x1, int y1, int x2, int y2)
    {
        int n = 0;
        for (int y = y1; y < y2; ++y) {
            for (int x = x1; x < x2; ++x) {
                n += (bitmap.getPixel(x, y) & 0xff) < 0x80 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void drawsPageAndHandlesCancelAndFailure() throws Exception
    {
        CpdfRender pdfRender = new CpdfRender(new RgxFontDict(), false, 0);
        Observer observer = new Observer();
        observer.pdfRender = pdfRender;
        try {
            pdfRender.loadFile(makePdf().getPath(), null, observer);
            pdfRender.loadPdfPage(1, 300, 300, false, false);
            observer.waitFor(15);
            assertTrue(observer.codes.contains(6));
            assertEquals(10000, pdfRender.getRenderOutputDev().getPageWidth());

            Bitmap bitmap = draw(pdfRender, 1);
            assertColor(bitmap, 25, 80, 0xff0000);             // rg fill
            assertColor(bitmap, 70, 50, 0x0000ff);             // stroked line, 4 pt wide
            assertColor(bitmap, 70, 56, 0xffffff);
            assertColor(bitmap, 60, 80, 0x00ff00);             // Separation through a type 4 function
            assertColor(bitmap, 85, 80, 0x00ffff);             // Indexed
            assertColor(bitmap, 20, 10, 0x0000ff);             // inside the clip
            assertColor(bitmap, 50, 10, 0xffffff);             // outside the clip
            assertColor(bitmap, 65, 10, 0x00ff00);             // after Q the clip is gone
            assertColor(bitmap, 65, 35, 0xff00ff);             // form, clipped to its BBox
            assertColor(bitmap, 75, 35, 0xffffff);
            assertTrue(darkPixels(bitmap, 10, 20, 40, 40) > 20);  // "HI" on the baseline y = 40
            assertEquals(0, darkPixels(bitmap, 0, 42, 48, 70));   // invisible text draws nothing

            // the text objects: glyphs with their Unicode, origins in user space and boxes
            Vector<TextObj> texts = new Vector<TextObj>();
            for (Object obj : pdfRender.getObjs(1)) {
                if (obj instanceof TextObj) {
                    texts.addElement((TextObj)obj);
                }
            }
            assertEquals(2, texts.size());
            TextObj hi = texts.elementAt(0);
            assertEquals(2, hi.numChars);
            assertEquals("H", hi.unicodes[0]);
            assertEquals(10 * 300 / 72f, hi.xs[0], 0.5f);
            assertEquals(40 * 300 / 72f, hi.ys[0], 0.5f);
            assertEquals(hi.xs[0] + hi.advances[0], hi.xs[1], 0.5f);
            assertEquals(100, hi.fontSize, 0.5f);
            assertTrue(hi.bbox.y < hi.ys[0] - 50 && hi.bbox.y + hi.bbox.height > hi.ys[0]);
            assertEquals(3, texts.elementAt(1).renderMode);
            assertEquals("hidden", String.join("", texts.elementAt(1).unicodes));

            // page 2 is cancelled by the request for page 3 while it is interpreted: the
            // interpreter stops early and the objects are dropped; page 3 fails (action 5), and a
            // new request skips it
            observer.codes.clear();
            observer.switchToPage = 3;
            pdfRender.loadPdfPage(2, 300, 300, false, false);
            observer.waitFor(5);
            assertNull(pdfRender.getObjs(2));
            assertTrue(observer.partialObjs.size() < 1000);
            assertNull(pdfRender.getObjs(3));
            assertFalse(observer.codes.contains(7));
            observer.codes.clear();
            pdfRender.loadPdfPage(3, 300, 300, false, false);
            observer.waitFor(5);
            assertFalse(observer.codes.contains(6));
            assertNull(pdfRender.getObjs(3));
            pdfRender.loadPdfPage(1, 300, 300, false, false);
            observer.waitFor(15);
            assertNotNull(pdfRender.getObjs(1));

            // after page 2, a document of one page is opened and its page loads
            observer.codes.clear();
            pdfRender.loadPdfPage(2, 300, 300, false, false);
            observer.waitFor(15);
            pdfRender.loadFile(getClass().getResource("/pdf/aesv2.pdf").getPath(), null, observer);
            observer.codes.clear();
            pdfRender.loadPdfPage(1, 300, 300, false, false);
            observer.waitFor(15);
            assertNotNull(pdfRender.getObjs(1));
        } finally {
            pdfRender.close();
        }
    }
}
