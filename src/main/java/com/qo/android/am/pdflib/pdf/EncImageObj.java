/*
 * An image of a page as read from the PDF (an image XObject or an inline image), and its decoder.
 * makeImage reads the image dictionary; makeEncodedImage later decodes the stream into an ARGB
 * bitmap. Sampled images of 1, 2, 4, 8 and 16 bits per component go through the colour map
 * (Decode array and colour space); image masks become opaque black where paint goes and
 * transparent elsewhere, and ImageObj paints them in the fill colour; a soft mask (/SMask), a
 * stencil mask (/Mask image mask) or a colour-key mask (/Mask array) gives the alpha. JPEG (DCT)
 * data goes to BitmapFactory as it is. An image with far more pixels than its size on the page
 * needs is reduced while it is decoded, by whole factors: box averaging for sampled images,
 * inSampleSize for JPEGs.
 */
package com.qo.android.am.pdflib.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qo.android.am.pdflib.render.EncodedImage;
import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PDFObserver;

public class EncImageObj
{
    /**
     * The image data: a PDFStream, a DCTStream for JPEGs.
     */
    public Object str;
    /**
     * Colour map of the samples; DeviceGray with the image's Decode array for image masks.
     */
    public GfxImageColorMap colorMap;
    /**
     * The decoded image, or null while it is not decoded.
     */
    public EncodedImage encImg;
    /**
     * Share of the page's image pixels allowed for this page (1 = all), set by the loader when
     * the images of a page would take too much memory.
     */
    public double maxScale = 1;
    /**
     * True for an image mask (/ImageMask true): drawn in the fill colour.
     */
    public boolean imageMask;

    private int width;
    private int height;
    private int bits;
    private PDFStream smask;
    // smask is a stencil /Mask: its marks (samples that decode to 1) hide the image
    private boolean stencil;
    private int[] colorKey;
    private boolean failed;

    private EncImageObj()
    {
    }

    /**
     * Reads the image dictionary of str (Width, Height, BitsPerComponent, ColorSpace, Decode,
     * ImageMask, SMask, Mask) and makes the image object drawn with matrix (unit square of the
     * image to user space). fillColor paints image masks, fillAlpha is the alpha of the image.
     * Returns null, after a report, when the image cannot be used.
     */
    public static ImageObj makeImage(PDFStream str, float[] matrix, int fillColor, float fillAlpha, PDFDict resources)
    {
        PDFDict dict = str.getDict();
        if (dict == null) {
            PDFError.error(-1, "Image without dictionary");
            return null;
        }
        EncImageObj enc = new EncImageObj();
        enc.str = str;
        enc.width = getInt(dict, "/Width", 0);
        enc.height = getInt(dict, "/Height", 0);
        if (enc.width <= 0 || enc.height <= 0) {
            PDFError.error(-1, "Bad image size");
            return null;
        }
        Object obj = dict.lookup("/ImageMask");
        enc.imageMask = obj instanceof Boolean && ((Boolean)obj).booleanValue();
        obj = dict.lookup("/Decode");
        PDFArray decode = obj instanceof PDFArray ? (PDFArray)obj : null;
        GfxColorSpace cs;
        if (enc.imageMask) {
            enc.bits = 1;
            cs = GfxColorSpace.parse("/DeviceGray", null);
        } else {
            enc.bits = getInt(dict, "/BitsPerComponent", str instanceof DCTStream ? 8 : 0);
            cs = GfxColorSpace.parse(dict.lookup("/ColorSpace"), resources);
        }
        if (enc.bits != 1 && enc.bits != 2 && enc.bits != 4 && enc.bits != 8 && enc.bits != 16) {
            PDFError.error(-1, "Unsupported image bits per component " + enc.bits);
            return null;
        }
        if (cs == null) {
            PDFError.error(-1, "Unsupported image colour space");
            return null;
        }
        enc.colorMap = new GfxImageColorMap(enc.bits, decode, cs);
        if (!enc.imageMask) {
            obj = dict.lookup("/SMask");
            if (obj instanceof PDFStream) {
                enc.smask = (PDFStream)obj;
            }
            obj = dict.lookup("/Mask");
            if (obj instanceof PDFArray) {
                PDFArray arr = (PDFArray)obj;
                int n = 2 * enc.colorMap.getNumPixelComps();
                if (str instanceof DCTStream) {
                    PDFError.error(-1, "Colour-key mask on a JPEG not supported");
                } else if (arr.getLength() >= n) {
                    enc.colorKey = new int[n];
                    for (int i = 0; i < n; ++i) {
                        Object v = arr.get(i);
                        enc.colorKey[i] = v instanceof Number ? ((Number)v).intValue() : 0;
                    }
                } else {
                    PDFError.error(-1, "Colour-key mask too short");
                }
            } else if (obj instanceof PDFStream && enc.smask == null) {
                enc.smask = (PDFStream)obj;
                enc.stencil = true;
            }
        }
        return new ImageObj(enc, matrix, fillColor, fillAlpha);
    }

    private static int getInt(PDFDict dict, String key, int def)
    {
        Object obj = dict.lookup(key);
        return obj instanceof Number ? ((Number)obj).intValue() : def;
    }

    /**
     * Whole factor by which the image is reduced when drawn w x h user-space pixels large; 1 when
     * it has fewer than twice the pixels needed in either direction.
     */
    private int getReduction(int w, int h)
    {
        double s = Math.sqrt(maxScale);
        double f = Math.min(width / Math.max(1, w * s), height / Math.max(1, h * s));
        return f >= 2 ? (int)f : 1;
    }

    /**
     * Bytes that the decoded image would take when drawn w x h user-space pixels large.
     */
    public int getEncImgSizeEstimate(int w, int h)
    {
        int f = getReduction(w, h);
        return ((width + f - 1) / f) * ((height + f - 1) / f) * 4;
    }

    public void setEncodedImage(EncodedImage encImg)
    {
        this.encImg = encImg;
    }

    /**
     * Decodes the image for drawing w x h user-space pixels large. Reports progress as
     * pdfUpdate(8, percent) from startPct to endPct when observer is not null. Returns null when
     * the observer cancels or the image cannot be decoded (reported once; later calls return
     * null at once).
     */
    public EncodedImage makeEncodedImage(PDFObserver observer, int w, int h, int startPct, int endPct)
    {
        if (failed || (observer != null && observer.pdfCancelled())) {
            return null;
        }
        int f = getReduction(w, h);
        Bitmap bitmap;
        try {
            if (str instanceof DCTStream) {
                boolean cmyk = colorMap.getNumPixelComps() == 4;
                if (cmyk && colorMap.isInverted()) {
                    PDFError.error(-1, "Decode array of a CMYK JPEG ignored");
                }
                bitmap = decodeJPEG((DCTStream)str, f, !cmyk && colorMap.isInverted());
            } else {
                bitmap = decodeSamples((PDFStream)str, f, observer, startPct, endPct);
            }
            if (bitmap != null && smask != null) {
                applySoftMask(bitmap);
            }
        } catch (OutOfMemoryError e) {
            PDFError.error(-1, "Out of memory decoding an image");
            bitmap = null;
        } finally {
            ((PDFStream)str).close();
        }
        if (bitmap == null) {
            return null;
        }
        if (observer != null) {
            if (observer.pdfCancelled()) {
                return null;
            }
            observer.pdfUpdate(8, endPct);
        }
        return new EncodedImage(bitmap);
    }

    /**
     * Decodes a JPEG with BitmapFactory, reduced by f (rounded down to a power of two by the
     * decoder) and inverted when the Decode array says so. BitmapFactory reads 4-component
     * data as Adobe's inverted CMYK, and their Decode array is not applied.
     */
    private Bitmap decodeJPEG(DCTStream dct, int f, boolean invert)
    {
        byte[] data = dct.getBytes();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = f;
        opts.inMutable = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bitmap == null) {
            PDFError.error(-1, "Cannot decode JPEG image (" + colorMap.getNumPixelComps() + " components)");
            failed = true;
            return null;
        }
        if (invert) {
            int bw = bitmap.getWidth();
            int[] row = new int[bw];
            for (int y = 0; y < bitmap.getHeight(); ++y) {
                bitmap.getPixels(row, 0, bw, 0, y, bw, 1);
                for (int x = 0; x < bw; ++x) {
                    row[x] ^= 0xffffff;
                }
                bitmap.setPixels(row, 0, bw, 0, y, bw, 1);
            }
        }
        return bitmap;
    }

    /**
     * Reads one row of samples (n samples of bits each) from s into samples; missing data reads
     * as 0. Returns false when the stream had no byte left at all.
     */
    private static boolean readRow(PDFStream s, byte[] rowBuf, int[] samples, int n, int bits)
    {
        boolean any = false;
        for (int i = 0; i < rowBuf.length; ++i) {
            int c = s.getChar();
            if (c >= 0) {
                any = true;
            }
            rowBuf[i] = (byte)(c < 0 ? 0 : c);
        }
        if (bits == 8) {
            for (int i = 0; i < n; ++i) {
                samples[i] = rowBuf[i] & 0xff;
            }
        } else if (bits == 16) {
            for (int i = 0; i < n; ++i) {
                samples[i] = ((rowBuf[2 * i] & 0xff) << 8) | (rowBuf[2 * i + 1] & 0xff);
            }
        } else {
            int mask = (1 << bits) - 1;
            for (int i = 0; i < n; ++i) {
                int bit = i * bits;
                samples[i] = (rowBuf[bit >> 3] >> (8 - bits - (bit & 7))) & mask;
            }
        }
        return any;
    }

    /**
     * Decodes sampled data (or an image mask) into a bitmap reduced by f, each output pixel the
     * average of an f x f box of image pixels.
     */
    private Bitmap decodeSamples(PDFStream s, int f, PDFObserver observer, int startPct, int endPct)
    {
        int nComps = colorMap.getNumPixelComps();
        int n = width * nComps;
        byte[] rowBuf = new byte[(n * bits + 7) / 8];
        int[] samples = new int[n];
        int outW = (width + f - 1) / f;
        int outH = (height + f - 1) / f;
        Bitmap bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        int[] sums = new int[outW * 4];
        int[] out = new int[outW];
        int lastPct = -1;
        s.reset();
        for (int y = 0; y < height; ++y) {
            if (!readRow(s, rowBuf, samples, n, bits) && y == 0) {
                PDFError.error(-1, "Image without data");
                failed = true;
                return null;
            }
            for (int x = 0, k = 0; x < width; ++x, k += nComps) {
                int argb;
                if (imageMask) {
                    // a sample that decodes to 0 (black) is painted
                    argb = (colorMap.getRGB(samples, k) & 0xff) < 128 ? 0xff000000 : 0;
                } else {
                    argb = 0xff000000 | colorMap.getRGB(samples, k);
                    if (colorKey != null && isKeyed(samples, k, nComps)) {
                        argb = 0;
                    }
                }
                int j = (x / f) * 4;
                sums[j] += argb >>> 24;
                sums[j + 1] += (argb >> 16) & 0xff;
                sums[j + 2] += (argb >> 8) & 0xff;
                sums[j + 3] += argb & 0xff;
            }
            if (y % f == f - 1 || y == height - 1) {
                int rows = y % f + 1;
                for (int ox = 0, j = 0; ox < outW; ++ox, j += 4) {
                    int cnt = rows * (Math.min(width, (ox + 1) * f) - ox * f);
                    out[ox] = (sums[j] / cnt << 24) | (sums[j + 1] / cnt << 16) | (sums[j + 2] / cnt << 8) | sums[j + 3] / cnt;
                    sums[j] = sums[j + 1] = sums[j + 2] = sums[j + 3] = 0;
                }
                bitmap.setPixels(out, 0, outW, 0, y / f, outW, 1);
            }
            if (observer != null && (y & 15) == 15) {
                if (observer.pdfCancelled()) {
                    return null;
                }
                int pct = startPct + (endPct - startPct) * y / height;
                if (pct != lastPct) {
                    observer.pdfUpdate(8, pct);
                    lastPct = pct;
                }
            }
        }
        return bitmap;
    }

    private boolean isKeyed(int[] samples, int k, int nComps)
    {
        for (int i = 0; i < nComps; ++i) {
            int v = samples[k + i];
            if (v < colorKey[2 * i] || v > colorKey[2 * i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Multiplies the alpha of bitmap by the soft mask, taken at the nearest mask pixel when the
     * sizes differ.
     */
    private void applySoftMask(Bitmap bitmap)
    {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] size = new int[2];
        byte[] alpha = decodeSoftMask(size);
        if (alpha == null) {
            return;
        }
        int[] row = new int[bw];
        for (int y = 0; y < bh; ++y) {
            bitmap.getPixels(row, 0, bw, 0, y, bw, 1);
            int sy = (int)((long)(2 * y + 1) * size[1] / (2 * bh)) * size[0];
            for (int x = 0; x < bw; ++x) {
                int a = alpha[sy + (int)((long)(2 * x + 1) * size[0] / (2 * bw))] & 0xff;
                row[x] = ((((row[x] >>> 24) * a + 127) / 255) << 24) | (row[x] & 0xffffff);
            }
            bitmap.setPixels(row, 0, bw, 0, y, bw, 1);
        }
    }

    /**
     * Decodes the soft mask (a gray image, sampled or JPEG; inverted for a stencil mask) into one
     * alpha byte per mask pixel; size receives its width and height. Null, after a report, when it
     * cannot be read.
     */
    private byte[] decodeSoftMask(int[] size)
    {
        PDFDict dict = smask.getDict();
        int w = getInt(dict, "/Width", 0);
        int h = getInt(dict, "/Height", 0);
        int b = getInt(dict, "/BitsPerComponent", stencil ? 1 : 8);
        if (w <= 0 || h <= 0 || (b != 1 && b != 2 && b != 4 && b != 8 && b != 16)) {
            PDFError.error(-1, "Bad soft mask");
            return null;
        }
        if (dict.lookup("/Matte") != null) {
            PDFError.error(-1, "Soft mask /Matte not supported");
        }
        byte[] alpha = new byte[w * h];
        try {
            if (smask instanceof DCTStream) {
                byte[] data = ((DCTStream)smask).getBytes();
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bm == null) {
                    PDFError.error(-1, "Cannot decode JPEG soft mask");
                    return null;
                }
                w = bm.getWidth();
                h = bm.getHeight();
                alpha = new byte[w * h];
                int[] row = new int[w];
                for (int y = 0; y < h; ++y) {
                    bm.getPixels(row, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; ++x) {
                        alpha[y * w + x] = (byte)(row[x] >> 8);
                    }
                }
                bm.recycle();
            } else {
                Object obj = dict.lookup("/Decode");
                GfxImageColorMap map = new GfxImageColorMap(b, obj instanceof PDFArray ? (PDFArray)obj : null,
                                                            GfxColorSpace.parse("/DeviceGray", null));
                byte[] rowBuf = new byte[(w * b + 7) / 8];
                int[] samples = new int[w];
                smask.reset();
                for (int y = 0; y < h; ++y) {
                    readRow(smask, rowBuf, samples, w, b);
                    for (int x = 0; x < w; ++x) {
                        alpha[y * w + x] = (byte)(stencil ? ~map.getRGB(samples, x) : map.getRGB(samples, x));
                    }
                }
            }
        } finally {
            smask.close();
        }
        size[0] = w;
        size[1] = h;
        return alpha;
    }
}
