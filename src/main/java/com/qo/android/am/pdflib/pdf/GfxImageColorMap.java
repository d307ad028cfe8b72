/*
 * Colour map of an image: turns the raw samples of one pixel (1 to 16 bits per component) into
 * RGB. Each sample is first mapped through the image's Decode array (or the colour space's
 * default one) into the natural range of its component, then converted by the colour space.
 * Single-component maps of up to 8 bits, the common gray and Indexed images, keep a table of the
 * RGB values of the samples met.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Arrays;

public class GfxImageColorMap
{
    private final GfxColorSpace cs;
    private final int nComps;
    private final int maxSample;
    private final float[] decodeLow;
    private final float[] decodeRange;
    private final float[] comps;
    private int[] rgbTable;

    /**
     * decode is the image's /Decode array, or null for the default of cs at this bit depth.
     */
    public GfxImageColorMap(int bits, PDFArray decode, GfxColorSpace cs)
    {
        this.cs = cs;
        nComps = cs.getNComps();
        maxSample = (1 << bits) - 1;
        float[] dec = null;
        if (decode != null && decode.getLength() >= 2 * nComps) {
            dec = new float[2 * nComps];
            for (int i = 0; i < dec.length; ++i) {
                Object obj = decode.get(i);
                if (!(obj instanceof Number)) {
                    PDFError.error(-1, "Bad image Decode array");
                    dec = null;
                    break;
                }
                dec[i] = ((Number)obj).floatValue();
            }
        } else if (decode != null) {
            PDFError.error(-1, "Image Decode array too short");
        }
        if (dec == null) {
            dec = cs.getDefaultDecode(bits);
        }
        decodeLow = new float[nComps];
        decodeRange = new float[nComps];
        for (int i = 0; i < nComps; ++i) {
            decodeLow[i] = dec[2 * i];
            decodeRange[i] = dec[2 * i + 1] - dec[2 * i];
        }
        comps = new float[nComps];
        if (nComps == 1 && bits <= 8) {
            // filled as samples are met; -1 marks a value not converted yet
            rgbTable = new int[maxSample + 1];
            Arrays.fill(rgbTable, -1);
        }
    }

    public int getNumPixelComps()
    {
        return nComps;
    }

    /**
     * 0xRRGGBB of the pixel whose raw samples start at raw[off].
     */
    int getRGB(int[] raw, int off)
    {
        if (rgbTable == null) {
            return convert(raw, off);
        }
        int rgb = rgbTable[raw[off]];
        if (rgb < 0) {
            rgb = rgbTable[raw[off]] = convert(raw, off);
        }
        return rgb;
    }

    /**
     * True when the first Decode pair runs from high to low, as in Decode [1 0].
     */
    boolean isInverted()
    {
        return decodeRange[0] < 0;
    }

    private int convert(int[] raw, int off)
    {
        for (int i = 0; i < nComps; ++i) {
            comps[i] = decodeLow[i] + raw[off + i] * decodeRange[i] / maxSample;
        }
        return cs.getRGB(comps) & 0xffffff;
    }
}
