/*
 * The base of the PDF fonts (PDF 1.7, sections 9.5-9.10): what a font dictionary says about its
 * name, metrics and Unicode values, and how a text string splits into characters. makeFont builds
 * a GfxCIDFont for Type0 fonts and a Gfx8BitFont for Type1, MMType1, TrueType and Type3 fonts.
 * Font programs are not read: findExtFontFile picks the system typeface that stands in for the
 * font (see FontObj). Problems are reported through PDFError.
 */
package com.qo.android.am.pdflib.pdf;

import com.qo.android.am.pdflib.render.RgxFontDict;

public abstract class GfxFont
{
    /** Font types. */
    public static final int TYPE1 = 1;
    public static final int TYPE3 = 4;
    public static final int TRUETYPE = 5;

    /* FontDescriptor flags */
    public static final int FIXED_PITCH = 1;
    public static final int SERIF = 2;
    public static final int SYMBOLIC = 4;
    public static final int ITALIC = 64;
    public static final int FORCE_BOLD = 262144;

    // numbers of fonts that are not indirect objects
    private static int nextDirectNum = -1;

    /** The font dictionary's reference; fonts are cached by its number. */
    public PDFRef id;
    /** The resource name of the font. */
    public String tag;
    public int type;
    /** The base font name without "/"; may be null. */
    public String name;
    /** FontDescriptor /Flags. */
    public int flags;
    /** Ascent and descent in fractions of the em; descent is negative. */
    public double ascent, descent;
    /** FontDescriptor /FontBBox in fractions of the em. */
    public double[] fontBBox = new double[4];
    public double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};
    /** Code (CID for composite fonts) to Unicode; may be null. */
    public CharCodeToUnicode ctu;
    /** The RgxFontDict key of the typeface that draws this font. */
    public int typefaceKey;
    /** FontDescriptor /MissingWidth, in 1/1000 em. */
    protected int missingWidth;

    GfxFont()
    {
    }

    protected GfxFont(PDFRef id, String tag)
    {
        this.id = id;
        this.tag = tag;
    }

    /**
     * Makes the font of fontDict, or returns null (after reporting it) when that fails. A font
     * that is not an indirect object (id null) gets a negative number of its own.
     */
    public static GfxFont makeFont(XRef xref, String tag, PDFRef id, PDFDict fontDict)
    {
        if (id == null) {
            synchronized (GfxFont.class) {
                id = new PDFRef(nextDirectNum--, 0);
            }
        }
        Object subtype = fontDict.lookup("/Subtype");
        try {
            if (subtype == "/Type0") {
                return makeCIDFont(xref, tag, id, fontDict);
            } else if (subtype == "/Type1" || subtype == "/MMType1") {
                return new Gfx8BitFont(xref, id, tag, fontDict, TYPE1);
            } else if (subtype == "/TrueType") {
                return new Gfx8BitFont(xref, id, tag, fontDict, TRUETYPE);
            } else if (subtype == "/Type3") {
                PDFError.error(-1, "Type 3 font '" + tag + "' is drawn with the default typeface");
                return new Gfx8BitFont(xref, id, tag, fontDict, TYPE3);
            }
            PDFError.error(-1, "Unknown font type " + subtype + " of font '" + tag + "'");
        } catch (SyntaxException e) {
            PDFError.error(-1, e.getMessage() + " (font '" + tag + "')");
        }
        return null;
    }

    /*
     * An embedded CMap stream as /Encoding is parsed and lent to GfxCIDFont, which takes the
     * CMap by name, through a copy of the font dictionary that names it.
     */
    private static GfxFont makeCIDFont(XRef xref, String tag, PDFRef id, PDFDict fontDict)
        throws SyntaxException
    {
        Object enc = fontDict.lookup("/Encoding");
        if (!(enc instanceof PDFStream)) {
            return new GfxCIDFont(xref, id, tag, fontDict);
        }
        String cMapName = "embedded CMap " + id.getNum() + " " + id.getGen();
        CMap cMap = CMap.parse((PDFStream)enc, null);
        PDFDict dict = new PDFDict(xref);
        dict.add("/DescendantFonts", fontDict.lookupNF("/DescendantFonts"));
        dict.add("/ToUnicode", fontDict.lookupNF("/ToUnicode"));
        dict.add("/BaseFont", fontDict.lookupNF("/BaseFont"));
        dict.add("/Encoding", ("/" + cMapName).intern());
        GlobalParams.obj.putCMap(cMapName, cMap);
        try {
            return new GfxCIDFont(xref, id, tag, dict);
        } finally {
            GlobalParams.obj.removeCMap(cMapName);
        }
    }

    /**
     * Splits the next character off s[i .. i + n): its code, the bytes it took, its Unicode
     * values and its metrics in 1/1000 em.
     */
    abstract GfxFontChar getNextChar(String s, int i, int n);

    /**
     * 0 for horizontal, 1 for vertical writing.
     */
    int getWMode()
    {
        return 0;
    }

    public boolean isCIDFont()
    {
        return false;
    }

    /**
     * Reads the name (/BaseFont of fontDict, else /FontName) and the FontDescriptor of fontDict:
     * flags, font box, ascent, descent and missing width. Defaults given in 1/1000 em (as
     * GfxCIDFont gives them) are brought to fractions of the em.
     */
    void readFontDescriptor(XRef xref, PDFDict fontDict)
    {
        if (Math.abs(ascent) > 2 || Math.abs(descent) > 2) {
            ascent *= 0.001;
            descent *= 0.001;
        }
        Object obj = fontDict.lookup("/BaseFont");
        if (name == null && obj instanceof String && ((String)obj).startsWith("/")) {
            name = ((String)obj).substring(1);
        }
        obj = fontDict.lookup("/FontDescriptor");
        if (!(obj instanceof PDFDict)) {
            return;
        }
        PDFDict desc = (PDFDict)obj;
        obj = desc.lookup("/FontName");
        if (name == null && obj instanceof String && ((String)obj).startsWith("/")) {
            name = ((String)obj).substring(1);
        }
        obj = desc.lookup("/Flags");
        if (obj instanceof Number) {
            flags = ((Number)obj).intValue();
        }
        obj = desc.lookup("/FontBBox");
        if (obj instanceof PDFArray && ((PDFArray)obj).getLength() == 4) {
            for (int i = 0; i < 4; ++i) {
                Object v = ((PDFArray)obj).get(i);
                fontBBox[i] = v instanceof Number ? 0.001 * ((Number)v).doubleValue() : 0;
            }
        }
        // zero and implausible values are left out
        obj = desc.lookup("/Ascent");
        if (obj instanceof Number) {
            double t = 0.001 * ((Number)obj).doubleValue();
            if (t > 0 && t < 2) {
                ascent = t;
            }
        }
        obj = desc.lookup("/Descent");
        if (obj instanceof Number) {
            double t = -Math.abs(0.001 * ((Number)obj).doubleValue());
            if (t < 0 && t > -2) {
                descent = t;
            }
        }
        obj = desc.lookup("/MissingWidth");
        if (obj instanceof Number) {
            missingWidth = ((Number)obj).intValue();
        }
    }

    /**
     * Picks the system typeface that stands in for the font program (typefaceKey, a key of
     * RgxFontDict) from the font's name and flags.
     */
    void findExtFontFile()
    {
        String s = name != null ? name.toLowerCase() : "";
        int family;
        if (type == TYPE3) {
            typefaceKey = RgxFontDict.makeKey(RgxFontDict.SANS, false, false);
            return;
        }
        if (s.contains("courier") || s.contains("mono")) {
            family = RgxFontDict.MONO;
        } else if (s.contains("arial") || s.contains("helvetica") || s.contains("sans")) {
            family = RgxFontDict.SANS;
        } else if (s.contains("times") || s.contains("serif")) {
            family = RgxFontDict.SERIF;
        } else if ((flags & FIXED_PITCH) != 0) {
            family = RgxFontDict.MONO;
        } else if ((flags & SERIF) != 0) {
            family = RgxFontDict.SERIF;
        } else {
            family = RgxFontDict.SANS;
        }
        boolean bold = s.contains("bold") || (flags & FORCE_BOLD) != 0;
        boolean italic = s.contains("italic") || s.contains("oblique") || (flags & ITALIC) != 0;
        typefaceKey = RgxFontDict.makeKey(family, bold, italic);
    }

    /**
     * Adds the mappings of the font's ToUnicode CMap (codes of up to nBits bits) to ctu, or to a
     * new map when ctu is null, and returns it; returns ctu unchanged when there is no
     * ToUnicode stream.
     */
    CharCodeToUnicode readToUnicodeCMap(PDFDict fontDict, int nBits, CharCodeToUnicode ctu)
    {
        Object obj = fontDict.lookup("/ToUnicode");
        if (!(obj instanceof PDFStream)) {
            return ctu;
        }
        if (ctu == null) {
            ctu = new CharCodeToUnicode();
        }
        ctu.parseCMap((PDFStream)obj, nBits);
        return ctu;
    }

    /**
     * Copies the members of this class into font (the arrays as copies, ctu shared).
     */
    void clone(GfxFont font)
    {
        font.id = id;
        font.tag = tag;
        font.type = type;
        font.name = name;
        font.flags = flags;
        font.ascent = ascent;
        font.descent = descent;
        font.fontBBox = fontBBox.clone();
        font.fontMatrix = fontMatrix.clone();
        font.ctu = ctu;
        font.typefaceKey = typefaceKey;
        font.missingWidth = missingWidth;
    }
}
