/*
 * Tests decoding PDF image streams into Android bitmaps through EncImageObj and drawing image
 * objects through RenderComps. streams() builds a one-page document whose objects 4 onward are the
 * given image streams and fetches them from its XRef. image() wraps a stream with a matrix that
 * maps the unit square onto w x h with y flipped, and decode() asks that image for a bitmap of
 * that size. The tests compare pixels exactly, or per channel within a tolerance where rounding or
 * JPEG loss moves a value. The render tests draw into a white bitmap and check where each colour
 * lands.
 */
package com.qo.android.am.pdflib.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.RenderComps;
import com.qo.android.am.pdflib.render.RenderObj;
import com.qo.android.am.pdflib.render.XYPoint;
import com.qo.android.am.pdflib.render.XYRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Image decoding from small PDF image streams (sampled images of several depths and colour
 * spaces, masks, JPEG) and drawing an image where its matrix puts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest
{
    /**
     * Objects 4, 5, ... of a document made of the given stream dictionaries and data (Flate
     * unless the dictionary names a filter).
     */
    private static Object[] streams(Object... dictsAndData) throws Exception
    {
        // Objects 1 to 3 are the catalog, page tree and page, so the i-th stream becomes object 4
        // + i; a dictionary such as /SMask 4 0 R relies on this numbering to point at an earlier
        // stream.
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] >>");
        for (int i = 0; i < dictsAndData.length; i += 2) {
            String dict = (String)dictsAndData[i];
            // The dictionary and data alternate in the arguments, so an odd count fails at i + 1;
            // a dictionary that names a filter has its bytes stored as they are.
            pdf.addStream(dict, (byte[])dictsAndData[i + 1], !dict.contains("/Filter"));
        }
        pdf.setTrailer("/Root 1 0 R");
        // The document is built with an xref table and an intact startxref, the simplest form to
        // parse.
        byte[] data = pdf.build(false, false);
        XRef xref = new PDFDoc(new MemStream(data, 0, data.length, null), null, null, null).getXRef();
        Object[] objs = new Object[dictsAndData.length / 2];
        for (int i = 0; i < objs.length; ++i) {
            objs[i] = xref.fetch(4 + i, 0);
        }
        return objs;
    }

    /**
     * Each int keeps only its low 8 bits, so callers can write sample bytes as 0 to 255 even
     * though 128 and above become negative Java bytes.
     */
    private static byte[] b(int... v)
    {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; ++i) {
            out[i] = (byte)v[i];
        }
        return out;
    }

    private static ImageObj image(Object str, float w, float h)
    {
        // The matrix sends unit point (x, y) to (w * x, h - h * y), so image row 0 (y = 1) lands
        // at user y 0; the opaque red colour is what a stencil mask paints.
        return EncImageObj.makeImage((PDFStream)str, new float[] {w, 0, 0, -h, 0, h}, 0xffff0000, 1, null);
    }

    /** Decodes for drawing w x h user-space pixels large. */
    private static Bitmap decode(Object str, int w, int h)
    {
        // The last two arguments are a progress range; the observer test passes 40 and 60 and
        // expects 60 as the last report.
        return image(str, w, h).encImgObj.makeEncodedImage(null, w, h, 0, 0).bitmap;
    }

    private static void assertColor(int expected, int actual, int tolerance)
    {
        // Blue, green, red and alpha are compared one byte at a time, so with tolerance 1,
        // 0xff808080 passes for 0xff7f7f7f.
        for (int shift = 0; shift < 32; shift += 8) {
            int d = Math.abs(((expected >>> shift) & 0xff) - ((actual >>> shift) & 0xff));
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d <= tolerance);
        }
    }

    @Test
    public void decodesSampledImages() throws Exception
    {
        Object[] s = streams(
            "/Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8", b(255, 0, 0, 0, 0, 255),
            "/Width 2 /Height 1 /ColorSpace [/Indexed /DeviceRGB 2 <00ff00 ffff00 102030>] /BitsPerComponent 4", b(0x21),
            "/Width 3 /Height 1 /ColorSpace /DeviceGray /BitsPerComponent 16", b(0, 0, 255, 255, 128, 0),
            "/Width 4 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 8", b(0, 255, 0, 255, 0, 255, 0, 255));
        // A 2 x 1 image asked for at 100 x 100 keeps its own 2 x 1 size, so pixel (1, 0) is the
        // second sample.
        Bitmap rgb = decode(s[0], 100, 100);
        assertEquals(0xffff0000, rgb.getPixel(0, 0));
        assertEquals(0xff0000ff, rgb.getPixel(1, 0));
        // The byte 0x21 holds index 2 in its high nibble for the first pixel and index 1 in its
        // low nibble for the second, giving the third and then the second palette entry.
        Bitmap indexed = decode(s[1], 100, 100);
        assertEquals(0xff102030, indexed.getPixel(0, 0));
        assertEquals(0xffffff00, indexed.getPixel(1, 0));
        // Only the high byte of each 16-bit sample shows: 0x0000, 0xffff and 0x8000 become 0, 255
        // and 128, the last within tolerance 1.
        Bitmap gray16 = decode(s[2], 100, 100);
        assertColor(0xff000000, gray16.getPixel(0, 0), 0);
        assertColor(0xffffffff, gray16.getPixel(1, 0), 0);
        assertColor(0xff808080, gray16.getPixel(2, 0), 1);
        // twice the pixels needed: 2 x 2 boxes averaged
        Bitmap reduced = decode(s[3], 2, 1);
        assertEquals(2, reduced.getWidth());
        assertEquals(1, reduced.getHeight());
        // The right box covers samples 0, 255 in both rows, a mean of 127.5, so either rounding
        // passes.
        assertColor(0xff7f7f7f, reduced.getPixel(1, 0), 1);

        // progress within the range given, and nothing when cancelled
        final int[] last = {-1};
        final boolean[] cancel = {false};
        PDFObserver observer = new PDFObserver() {
            // Action 8 is the only code this decode may report; each report overwrites last[0].
            public void pdfUpdate(int action, int data) { assertEquals(8, action); last[0] = data; }
            public boolean pdfCancelled() { return cancel[0]; }
        };
        // A finished decode over the range 40 to 60 must end by reporting 60, the top of the
        // range.
        assertTrue(image(s[0], 2, 1).encImgObj.makeEncodedImage(observer, 2, 1, 40, 60) != null);
        assertEquals(60, last[0]);
        cancel[0] = true;
        assertNull(image(s[0], 2, 1).encImgObj.makeEncodedImage(observer, 2, 1, 40, 60));
    }

    @Test
    public void masksGiveAlpha() throws Exception
    {
        // The first stream is object 4, the soft mask of the second; the third keys out colours
        // with red in 250..255 and green and blue in 0..5.
        Object[] s = streams(
            "/Width 1 /Height 2 /ColorSpace /DeviceGray /BitsPerComponent 8", b(255, 0x40),
            "/Width 2 /Height 2 /ColorSpace /DeviceRGB /BitsPerComponent 8 /SMask 4 0 R",
            b(255, 0, 0, 0, 255, 0, 0, 0, 255, 9, 9, 9),
            "/Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Mask [250 255 0 5 0 5]",
            b(255, 0, 0, 0, 0, 255));
        // the 1 x 2 soft mask is stretched over the 2 x 2 image
        Bitmap soft = decode(s[1], 100, 100);
        // Mask row 0 is 255, so the top row stays opaque and keeps its colours; row 1 is 0x40,
        // which becomes the alpha of both bottom pixels.
        assertEquals(0xffff0000, soft.getPixel(0, 0));
        assertEquals(0xff00ff00, soft.getPixel(1, 0));
        assertEquals(0x40, Color.alpha(soft.getPixel(0, 1)));
        assertEquals(0x40, Color.alpha(soft.getPixel(1, 1)));
        // The red pixel falls inside every key range and turns fully transparent; the blue pixel's
        // 255 lies outside blue's 0..5, so it stays opaque.
        Bitmap keyed = decode(s[2], 100, 100);
        assertEquals(0, Color.alpha(keyed.getPixel(0, 0)));
        assertEquals(0xff0000ff, keyed.getPixel(1, 0));
    }

    @Test
    public void decodesJPEG() throws Exception
    {
        // A flat colour saved at quality 95 keeps the centre pixel within 8 of its value per
        // channel.
        Bitmap src = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        String dict = "/Width 16 /Height 16 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode";
        // The second copy adds /Decode [1 0 1 0 1 0], which inverts each component: 0x33, 0x66,
        // 0xcc become 0xcc, 0x99, 0x33, hence 0xffcc9933 below.
        Object[] s = streams(dict, jpeg.toByteArray(), dict + " /Decode [1 0 1 0 1 0]", jpeg.toByteArray());
        // A /DCTDecode filter makes the fetched stream a DCTStream.
        assertTrue(s[0] instanceof DCTStream);
        assertColor(0xff3366cc, decode(s[0], 100, 100).getPixel(8, 8), 8);
        assertColor(0xffcc9933, decode(s[1], 100, 100).getPixel(8, 8), 8);
    }

    /** Draws img into a white 100 x 100 bitmap at half the user-space scale. */
    private static Bitmap draw(ImageObj img)
    {
        Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        RenderComps comps = new RenderComps(new Canvas(bm), new Paint(), bm, null);
        comps.setParms(1, 2, 0, 0, new XYRect(0, 0, 100, 100), new XYRect(0, 0, 100, 100), new XYPoint());
        img.render(comps, null);
        return bm;
    }

    @Test
    public void renderPutsTheImageWhereItsMatrixSays() throws Exception
    {
        Object[] s = streams(
            "/Width 2 /Height 2 /ColorSpace /DeviceRGB /BitsPerComponent 8",
            b(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0),
            "/Width 8 /Height 1 /ImageMask true", b(0x0f),
            "/Width 8 /Height 1 /ImageMask true /Decode [1 0]", b(0x0f));
        // unit square to user (50, 50) - (150, 150), device (25, 25) - (75, 75)
        ImageObj img = EncImageObj.makeImage((PDFStream)s[0], new float[] {100, 0, 0, -100, 50, 150}, 0, 1, null);
        // The unit square maps to x 50..150 and y 150 - 100 = 50 up to 150.
        assertEquals(new XYRect(50, 50, 100, 100).getRect(), img.userBBox.getRect());
        // With bit 0 of flags clear, render leaves the bitmap white where the image lies.
        assertEquals(Color.WHITE, draw(img).getPixel(50, 50));
        img.flags |= 1;
        Bitmap bm = draw(img);
        // At half scale the image covers device 25..75, each sample a 25-pixel quarter in stream
        // order: red, green, blue, yellow; x 20 and 80 lie outside it.
        assertEquals(0xffff0000, bm.getPixel(30, 30));
        assertEquals(0xff00ff00, bm.getPixel(70, 30));
        assertEquals(0xff0000ff, bm.getPixel(30, 70));
        assertEquals(0xffffff00, bm.getPixel(70, 70));
        assertEquals(Color.WHITE, bm.getPixel(20, 50));
        assertEquals(Color.WHITE, bm.getPixel(80, 50));

        // masks: user (0, 0) - (160, 20), device (0, 0) - (80, 10), painted in red
        for (int i = 1; i <= 2; ++i) {
            img = EncImageObj.makeImage((PDFStream)s[i], new float[] {160, 0, 0, -20, 0, 20}, 0xffff0000, 1, null);
            // This time the bitmap is decoded at 160 x 20 and stored with setEncodedImage before
            // drawing.
            img.encImgObj.setEncodedImage(img.encImgObj.makeEncodedImage(null, 160, 20, 0, 0));
            bm = draw(img);
            // 0x0f gives four 0 samples and then four 1 samples, each 10 device pixels wide, so x
            // 15 lies in a 0 sample and x 65 in a 1 sample; the default decode paints the 0
            // samples red, /Decode [1 0] paints the 1 samples, and x 90 lies past the 80-pixel
            // width.
            assertEquals(i == 1 ? Color.RED : Color.WHITE, bm.getPixel(15, 5));
            assertEquals(i == 1 ? Color.WHITE : Color.RED, bm.getPixel(65, 5));
            assertEquals(Color.WHITE, bm.getPixel(90, 5));
        }
    }

    @Test
    public void drawsGradientsAndStencilMasks() throws Exception
    {
        // bottom half: an axial red-to-blue sh, extended only at its start, clipped; top right:
        // a radial shading pattern placed from the page space whatever the CTM, filled in a
        // rectangle; top left: images whose stencil masks hide the left (then the right) pixel
        TestPdf pdf = new TestPdf();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources <<" +
                " /Shading << /Sh0 << /ShadingType 2 /ColorSpace /DeviceRGB /Coords [10 0 90 0] /Function 5 0 R" +
                " /Extend [true false] >> >> /Pattern << /P0 << /PatternType 2 /Matrix [1 0 0 1 0 50] /Shading <<" +
                " /ShadingType 3 /ColorSpace /DeviceRGB /Coords [50 25 0 50 25 20] /Function 5 0 R >> >> >>" +
                " /XObject << /Im0 6 0 R /Im1 8 0 R >> >> >>");
        // The pattern's matrix ignores the 2x cm, so the radial centre (50, 25) lands at page (50,
        // 75), device (50, 25); the rectangle, doubled, fills device x 50..100, y 0..50.
        pdf.addStream("", TestPdf.bytes("q 0 0 100 50 re W n /Sh0 sh Q q 2 0 0 2 0 0 cm /Pattern cs /P0 scn" +
                      " 25 25 25 25 re f Q q 40 0 0 10 0 90 cm /Im0 Do Q q 40 0 0 10 0 80 cm /Im1 Do Q"), true);
        pdf.add("<< /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>");
        // Image i is object 6 + 2i and its stencil mask the object right after it, which /Mask
        // names.
        for (int i = 0; i < 2; ++i) {
            pdf.addStream("/Subtype /Image /Width 2 /Height 1 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Mask " +
                          (7 + 2 * i) + " 0 R", b(255, 0, 0, 0, 0, 255), true);
            // 0x80 sets only the first of the two samples; the pixels asserted below show that
            // sample hidden, and /Decode [1 0] on the second mask hides the other pixel instead.
            pdf.addStream("/Width 2 /Height 1 /ImageMask true" + (i == 0 ? "" : " /Decode [1 0]"), b(0x80), true);
        }
        pdf.setTrailer("/Root 1 0 R");
        byte[] data = pdf.build(false, false);
        RenderOutputDev out = new RenderOutputDev(null);
        PDFDoc doc = new PDFDoc(new MemStream(data, 0, data.length, null), null, null, null);
        // At 72 dpi, with scale 1 when drawing, a device pixel is one point counted from the top
        // left, as the coordinates below assume.
        doc.displayPage(out, 1, 72, 72, 0, false, false, false);
        Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);
        RenderComps comps = new RenderComps(new Canvas(bm), new Paint(), bm, null);
        comps.setParms(1, 1, 0, 0, new XYRect(0, 0, 100, 100), new XYRect(0, 0, 100, 100), new XYPoint());
        // Objects are drawn in the order the interpreter produced them; images get bit 0 of flags
        // set first, or they would leave white.
        for (Object obj : out.getObjs()) {
            if (obj instanceof ImageObj) {
                ((ImageObj)obj).flags |= 1;
            }
            ((RenderObj)obj).render(comps, null);
        }
        // x 5 lies before the axis start at 10 and shows the extended red; x 50 is midway between
        // red and blue; x 95 lies past the unextended end and stays white.
        assertColor(0xffff0000, bm.getPixel(5, 75), 2);
        assertColor(0xff7e0081, bm.getPixel(50, 75), 4);
        assertColor(0xff0500fa, bm.getPixel(88, 75), 4);
        assertColor(Color.WHITE, bm.getPixel(95, 75), 0);
        assertColor(Color.WHITE, bm.getPixel(20, 45), 0);
        // (50, 25) is the radial centre and red; (69, 25) is near radius 20 and blue; (45, 25) is
        // left of the filled rectangle and (75, 25) beyond the outer circle, so both stay white.
        assertColor(0xfff60009, bm.getPixel(50, 25), 12);
        assertColor(0xff0600f9, bm.getPixel(69, 25), 12);
        assertColor(Color.WHITE, bm.getPixel(45, 25), 0);
        assertColor(Color.WHITE, bm.getPixel(75, 25), 0);
        assertColor(Color.WHITE, bm.getPixel(5, 5), 0);
        assertColor(0xff0000ff, bm.getPixel(35, 5), 0);
        assertColor(0xffff0000, bm.getPixel(5, 15), 0);
        assertColor(Color.WHITE, bm.getPixel(35, 15), 0);
    }
}
