/*
 * Colour spaces (ISO 32000-1, section 8.6): DeviceGray, DeviceRGB, DeviceCMYK, CalGray and CalRGB
 * (taken as their device spaces), Lab, ICCBased by its N (or its /Alternate), Indexed, Separation
 * and DeviceN through their alternate space and tint transform, and Pattern (over its underlying
 * space, if any). getRGB converts components in their natural ranges to 0xRRGGBB.
 */
package com.qo.android.am.pdflib.pdf;

/**
 * Turns colour space objects into converters from component values to packed 0xRRGGBB integers.
 * The static parse method resolves a name (a device name, or an entry of the /ColorSpace
 * resources) or an array into one of the nested subclasses. It recurses for alternate, base and
 * underlying spaces, counting depth so that nesting stops after 8 levels. Each subclass reports
 * its component count and converts a component array. Some also override the default Decode array
 * and initial colour. Indexed converts its whole palette once when built, so its getRGB is only a
 * table lookup.
 */
public abstract class GfxColorSpace
{
    /**
     * Parses csObj: a colour space name, an array, or the name of an entry in the /ColorSpace
     * resources. Null, reported, when the space is unsupported.
     */
    public static GfxColorSpace parse(Object csObj, PDFDict resources)
    {
        // Recursion depth starts at 0.
        return parse(csObj, resources, 0);
    }

    private static GfxColorSpace parse(Object csObj, PDFDict resources, int depth)
    {
        // Bounds recursion through nested alternate, base and underlying spaces; a nesting too
        // deep is reported and gives null.
        if (depth > 8) {
            PDFError.error(-1, "Colour space nested too deeply");
            return null;
        }
        // Names are compared with ==, which matches only when the caller passes the same String
        // instances as these literals, that is, interned names.
        if (csObj instanceof String) {
            String name = (String)csObj;
            if (name == "/DeviceGray" || name == "/G" || name == "/CalGray") {
                return new DeviceGray();
            } else if (name == "/DeviceRGB" || name == "/RGB" || name == "/CalRGB") {
                return new DeviceRGB();
            } else if (name == "/DeviceCMYK" || name == "/CMYK") {
                return new DeviceCMYK();
            } else if (name == "/Pattern") {
                return new PatternSpace(null);
            }
            Object csDict = resources != null ? resources.lookup("/ColorSpace") : null;
            Object cs = csDict instanceof PDFDict ? ((PDFDict)csDict).lookup(name) : null;
            if (cs != null) {
                // The entry is parsed with null resources, so it must be a device name or an
                // array; a name that points at another resource name ends as an unknown colour
                // space.
                return parse(cs, null, depth + 1);
            }
            PDFError.error(-1, "Unknown colour space " + name);
            return null;
        }
        // Empty arrays are rejected here, so a.get(0) below always has an element.
        if (!(csObj instanceof PDFArray) || ((PDFArray)csObj).getLength() == 0) {
            PDFError.error(-1, "Bad colour space");
            return null;
        }
        PDFArray a = (PDFArray)csObj;
        Object family = a.get(0);
        // Device and Cal families in array form resolve as the bare name, so any Cal parameter
        // dictionary is ignored.
        if (family == "/CalGray" || family == "/CalRGB" || family == "/DeviceGray" || family == "/DeviceRGB" ||
            family == "/DeviceCMYK" || family == "/G" || family == "/RGB" || family == "/CMYK") {
            return parse(family, null, depth + 1);
        } else if (family == "/Lab") {
            Object d = a.get(1);
            return new Lab(d instanceof PDFDict ? (PDFDict)d : null);
        } else if (family == "/ICCBased") {
            Object s = a.get(1);
            PDFDict d = s instanceof PDFStream ? ((PDFStream)s).getDict() : null;
            if (d == null) {
                PDFError.error(-1, "Bad ICCBased colour space");
                return null;
            }
            GfxColorSpace alt = null;
            Object altObj = d.lookup("/Alternate");
            if (altObj != null) {
                alt = parse(altObj, null, depth + 1);
            }
            // The count comes from /N, or from the alternate when /N is missing. If the alternate
            // is absent or disagrees with that count, a device space is chosen by the count
            // instead. For example, N 3 with /Alternate /DeviceGray gives DeviceRGB, and N 2 gives
            // null.
            Object nObj = d.lookup("/N");
            int n = nObj instanceof Number ? ((Number)nObj).intValue() : alt != null ? alt.getNComps() : 0;
            if (alt == null || alt.getNComps() != n) {
                alt = n == 1 ? new DeviceGray() : n == 3 ? new DeviceRGB() : n == 4 ? new DeviceCMYK() : null;
            }
            if (alt == null) {
                PDFError.error(-1, "Bad ICCBased colour space");
            }
            return alt;
        } else if (family == "/Indexed" || family == "/I") {
            // The depth is passed unchanged; make adds one when it parses the base space.
            return Indexed.make(a, resources, depth);
        } else if (family == "/Separation" || family == "/DeviceN") {
            Object names = a.get(1);
            // Separation always has one component; DeviceN has one per entry of its names array.
            int n = family == "/Separation" ? 1 : names instanceof PDFArray ? ((PDFArray)names).getLength() : 0;
            GfxColorSpace alt = parse(a.get(2), resources, depth + 1);
            // A null func is still accepted; TintSpace then draws the first tint as a gray.
            Function func = Function.parse(a.get(3));
            if (n < 1 || alt == null) {
                PDFError.error(-1, "Bad " + family + " colour space");
                return null;
            }
            return new TintSpace(n, alt, func);
        } else if (family == "/Pattern") {
            // The optional second element is the underlying space used by uncoloured patterns.
            GfxColorSpace under = a.getLength() > 1 ? parse(a.get(1), resources, depth + 1) : null;
            return new PatternSpace(under);
        }
        PDFError.error(-1, "Unsupported colour space " + family);
        return null;
    }

    public abstract int getNComps();

    /**
     * 0xRRGGBB of the components in their natural ranges.
     */
    public abstract int getRGB(float[] comps);

    /**
     * The default Decode array of an image with bits per component: two values per component.
     */
    public float[] getDefaultDecode(int bits)
    {
        // Each component gets the pair [0 1], so DeviceRGB gives {0, 1, 0, 1, 0, 1}; bits is not
        // used here.
        float[] d = new float[2 * getNComps()];
        for (int i = 0; i < getNComps(); ++i) {
            d[2 * i + 1] = 1;
        }
        return d;
    }

    /**
     * The initial colour set by CS / cs.
     */
    public float[] getDefaultColor()
    {
        // All zeros, which is black for gray and RGB. Indexed inherits this, so it starts at index
        // 0.
        return new float[getNComps()];
    }

    static int clampByte(double v)
    {
        // Scales 0..1 to 0..255 and clamps. For example, 0.5 gives round(127.5) = 128, and 1.2
        // gives 255.
        int i = (int)Math.round(v * 255);
        return i < 0 ? 0 : i > 255 ? 255 : i;
    }

    static int rgb(double r, double g, double b)
    {
        return (clampByte(r) << 16) | (clampByte(g) << 8) | clampByte(b);
    }

    static float comp(float[] comps, int i)
    {
        // Missing or short component arrays read as 0.
        return comps != null && i < comps.length ? comps[i] : 0;
    }

    static class DeviceGray extends GfxColorSpace
    {
        @Override
        public int getNComps()
        {
            return 1;
        }

        @Override
        public int getRGB(float[] comps)
        {
            int g = clampByte(comp(comps, 0));
            return (g << 16) | (g << 8) | g;
        }
    }

    static class DeviceRGB extends GfxColorSpace
    {
        @Override
        public int getNComps()
        {
            return 3;
        }

        @Override
        public int getRGB(float[] comps)
        {
            return rgb(comp(comps, 0), comp(comps, 1), comp(comps, 2));
        }
    }

    static class DeviceCMYK extends GfxColorSpace
    {
        @Override
        public int getNComps()
        {
            return 4;
        }

        @Override
        public int getRGB(float[] comps)
        {
            // A plain conversion with no colour profile. For example, C = M = Y = 0 and K = 0.5
            // give k = 0.5 for each channel, so 128 each, which is 0x808080.
            double k = 1 - comp(comps, 3);
            return rgb((1 - comp(comps, 0)) * k, (1 - comp(comps, 1)) * k, (1 - comp(comps, 2)) * k);
        }

        @Override
        public float[] getDefaultColor()
        {
            // The initial CMYK colour is black through K = 1 rather than all zeros.
            return new float[] {0, 0, 0, 1};
        }
    }

    /*
     * CIE L*a*b* relative to the white point, shown through sRGB.
     */
    static class Lab extends GfxColorSpace
    {
        /**
         * The defaults are the D65 white point and the a*, b* range of -100 to 100.
         */
        private double xw = 0.9505, yw = 1, zw = 1.089;
        private float[] range = {-100, 100, -100, 100};

        Lab(PDFDict dict)
        {
            if (dict != null) {
                double[] w = Function.readNumbers(dict.lookup("/WhitePoint"));
                if (w != null && w.length == 3) {
                    xw = w[0];
                    yw = w[1];
                    zw = w[2];
                }
                double[] r = Function.readNumbers(dict.lookup("/Range"));
                if (r != null && r.length == 4) {
                    for (int i = 0; i < 4; ++i) {
                        range[i] = (float)r[i];
                    }
                }
            }
        }

        @Override
        public int getNComps()
        {
            return 3;
        }

        private static double f(double t)
        {
            // The inverse of the Lab cube-root function. It is linear below 6/29, where 108/841
            // equals 3 * (6/29)^2.
            return t >= 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29);
        }

        private static double gamma(double c)
        {
            // sRGB transfer curve applied to linear light.
            return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        }

        @Override
        public int getRGB(float[] comps)
        {
            // For example, L = 100 and a = b = 0 give l = 1, so f gives 1 and XYZ equals the white
            // point. After scaling that is (0.9505, 1, 1.089), r comes to about 1.000, and the
            // result is near 0xFFFFFF.
            double l = (comp(comps, 0) + 16) / 116;
            double x = xw * f(l + comp(comps, 1) / 500);
            double y = yw * f(l);
            double z = zw * f(l - comp(comps, 2) / 200);
            // XYZ relative to the white point, mapped onto sRGB's D65 white
            x *= 0.9505 / xw;
            z *= 1.089 / zw;
            y /= yw;
            double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
            double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
            double b = 0.0557 * x - 0.2040 * y + 1.0570 * z;
            // Negative linear values are clipped to 0 before the power curve.
            return rgb(gamma(Math.max(0, r)), gamma(Math.max(0, g)), gamma(Math.max(0, b)));
        }

        @Override
        public float[] getDefaultDecode(int bits)
        {
            // L runs from 0 to 100, and a* and b* take their /Range; bits is not used.
            return new float[] {0, 100, range[0], range[1], range[2], range[3]};
        }

        @Override
        public float[] getDefaultColor()
        {
            // a* and b* start at 0, clamped into their ranges; for example, Range [10 20 ...]
            // gives an initial a* of 10.
            return new float[] {0, Math.max(range[0], Math.min(range[1], 0)), Math.max(range[2], Math.min(range[3], 0))};
        }
    }

    /*
     * A palette of base-space colours addressed by index 0 .. hival.
     */
    static class Indexed extends GfxColorSpace
    {
        private final int hival;
        private final int[] rgbs;

        private Indexed(GfxColorSpace base, int hival, byte[] lookup)
        {
            // Each entry takes nb bytes of the lookup table and maps them through the base's 8-bit
            // default Decode. Bytes past the table's end read as 0. For example, an RGB entry 255
            // 0 0 gives 1, 0, 0, which is 0xFF0000.
            this.hival = hival;
            int nb = base.getNComps();
            float[] dec = base.getDefaultDecode(8);
            rgbs = new int[hival + 1];
            float[] c = new float[nb];
            for (int i = 0; i <= hival; ++i) {
                for (int j = 0; j < nb; ++j) {
                    int k = i * nb + j;
                    int v = k < lookup.length ? lookup[k] & 0xff : 0;
                    c[j] = dec[2 * j] + v * (dec[2 * j + 1] - dec[2 * j]) / 255;
                }
                rgbs[i] = base.getRGB(c);
            }
        }

        static GfxColorSpace make(PDFArray a, PDFDict resources, int depth)
        {
            GfxColorSpace base = GfxColorSpace.parse(a.get(1), resources, depth + 1);
            Object h = a.get(2);
            Object lookupObj = a.get(3);
            // The base may not itself be Indexed or Pattern, and hival must be a number.
            if (base == null || base instanceof Indexed || base instanceof PatternSpace || !(h instanceof Number)) {
                PDFError.error(-1, "Bad Indexed colour space");
                return null;
            }
            // hival is clamped to 0..255, so the palette holds 1 to 256 entries.
            int hival = Math.max(0, Math.min(255, ((Number)h).intValue()));
            byte[] lookup;
            if (lookupObj instanceof PDFString) {
                lookup = ((PDFString)lookupObj).getBytes();
            } else if (lookupObj instanceof PDFStream) {
                // The stream is read whole, then closed.
                lookup = ((PDFStream)lookupObj).readAll();
                ((PDFStream)lookupObj).close();
            } else {
                PDFError.error(-1, "Bad Indexed lookup table");
                return null;
            }
            return new Indexed(base, hival, lookup);
        }

        @Override
        public int getNComps()
        {
            return 1;
        }

        @Override
        public int getRGB(float[] comps)
        {
            // The index is rounded and clamped to 0..hival, so out-of-range tints use the nearest
            // entry.
            int i = Math.round(comp(comps, 0));
            return rgbs[i < 0 ? 0 : i > hival ? hival : i];
        }

        @Override
        public float[] getDefaultDecode(int bits)
        {
            // Decode [0, 2^bits - 1] maps samples to indices unchanged; for example, 8 bits gives
            // [0 255].
            return new float[] {0, (1 << bits) - 1};
        }
    }

    /*
     * Separation and DeviceN: tints turned into alternate-space colours by the tint transform.
     */
    static class TintSpace extends GfxColorSpace
    {
        private final int n;
        private final GfxColorSpace alt;
        private final Function func;

        TintSpace(int n, GfxColorSpace alt, Function func)
        {
            this.n = n;
            this.alt = alt;
            this.func = func;
        }

        @Override
        public int getNComps()
        {
            return n;
        }

        @Override
        public int getRGB(float[] comps)
        {
            // Only the first tint counts: tint 1 gives black and tint 0 gives white.
            if (func == null) {
                // without a usable tint transform, full tint shows as black
                int g = clampByte(1 - comp(comps, 0));
                return (g << 16) | (g << 8) | g;
            }
            double[] in = new double[n];
            for (int i = 0; i < n; ++i) {
                in[i] = comp(comps, i);
            }
            double[] out = func.transform(in);
            float[] c = new float[alt.getNComps()];
            // Copies as many outputs as both sides allow; alternate components with no output stay
            // 0.
            for (int i = 0; i < c.length && i < out.length; ++i) {
                c[i] = (float)out[i];
            }
            return alt.getRGB(c);
        }

        @Override
        public float[] getDefaultColor()
        {
            float[] c = new float[n];
            // Every colorant starts at full tint, 1.
            java.util.Arrays.fill(c, 1);
            return c;
        }
    }

    /*
     * Pattern: the pattern itself is chosen by scn; the components (uncoloured patterns) belong to
     * the underlying space.
     */
    static class PatternSpace extends GfxColorSpace
    {
        final GfxColorSpace under;

        PatternSpace(GfxColorSpace under)
        {
            this.under = under;
        }

        @Override
        public int getNComps()
        {
            // A pattern with no underlying space takes no components.
            return under != null ? under.getNComps() : 0;
        }

        @Override
        public int getRGB(float[] comps)
        {
            // Mid gray when there is no underlying space to convert through.
            return under != null ? under.getRGB(comps) : 0x808080;
        }
    }
}
