/*
 * A simple font (PDF 1.7, section 9.6): Type1, MMType1, TrueType, and Type3 drawn with the
 * default typeface. Each string byte is one code. Its Unicode value comes from the encoding: the
 * base encoding (/Encoding or its /BaseEncoding: Standard, WinAnsi or MacRoman; otherwise the
 * font's own, taken as Standard for non-symbolic fonts, the built-in tables of Symbol and
 * ZapfDingbats, and the codes themselves for other symbolic fonts), changed by /Differences
 * through the glyph names, and overridden by a ToUnicode CMap. Advances come from /Widths with
 * /FirstChar (others take /MissingWidth); a font without /Widths (the 14 standard fonts) takes
 * the advances of the typeface that draws it. Type 3 widths are scaled by the /FontMatrix.
 */
package com.qo.android.am.pdflib.pdf;

import android.graphics.Paint;

import com.qo.android.am.pdflib.render.RgxFontDict;

import java.util.Arrays;

class Gfx8BitFont extends GfxFont
{
    private static final int NONSYMBOLIC = 32;

    // advances in 1/1000 em
    private final int[] widths = new int[256];

    Gfx8BitFont(XRef xref, PDFRef id, String tag, PDFDict fontDict, int type)
    {
        super(id, tag);
        this.type = type;
        ascent = 0.95;
        descent = -0.35;
        readFontDescriptor(xref, fontDict);
        if (type == TYPE3) {
            Object obj = fontDict.lookup("/FontMatrix");
            if (obj instanceof PDFArray && ((PDFArray)obj).getLength() == 6) {
                for (int i = 0; i < 6; ++i) {
                    Object v = ((PDFArray)obj).get(i);
                    fontMatrix[i] = v instanceof Number ? ((Number)v).doubleValue() : 0;
                }
            }
        }
        findExtFontFile();
        ctu = readToUnicodeCMap(fontDict, 8, new CharCodeToUnicode(readEncoding(fontDict)));
        readWidths(fontDict);
    }

    /*
     * Code to Unicode from /Encoding (0 = none).
     */
    private int[] readEncoding(PDFDict fontDict)
    {
        String base = name == null ? "" : name.length() > 7 && name.charAt(6) == '+' ? name.substring(7) : name;
        Object enc = fontDict.lookup("/Encoding");
        Object baseEnc = enc instanceof PDFDict ? ((PDFDict)enc).lookup("/BaseEncoding") : enc;
        int[] u;
        if (baseEnc == "/WinAnsiEncoding") {
            u = FontEncodings.getEncoding(FontEncodings.WIN_ANSI);
        } else if (baseEnc == "/MacRomanEncoding") {
            u = FontEncodings.getEncoding(FontEncodings.MAC_ROMAN);
        } else if (baseEnc == "/StandardEncoding") {
            u = FontEncodings.getEncoding(FontEncodings.STANDARD);
        } else {
            if (baseEnc != null) {
                PDFError.error(-1, "Unsupported encoding " + baseEnc + " of font '" + tag + "'");
            }
            if (type == TYPE3) {
                u = new int[256];
            } else if (base.equals("Symbol")) {
                u = FontEncodings.getEncoding(FontEncodings.SYMBOL);
            } else if (base.equals("ZapfDingbats")) {
                u = FontEncodings.getEncoding(FontEncodings.ZAPF_DINGBATS);
            } else if ((flags & SYMBOLIC) != 0 && (flags & NONSYMBOLIC) == 0) {
                u = FontEncodings.getEncoding(FontEncodings.PASS_THROUGH);
            } else {
                u = FontEncodings.getEncoding(FontEncodings.STANDARD);
            }
        }
        Object diffs = enc instanceof PDFDict ? ((PDFDict)enc).lookup("/Differences") : null;
        if (diffs instanceof PDFArray) {
            PDFArray a = (PDFArray)diffs;
            int code = 0;
            for (int i = 0; i < a.getLength(); ++i) {
                Object obj = a.get(i);
                if (obj instanceof Integer) {
                    code = ((Integer)obj).intValue();
                } else if (obj instanceof String && ((String)obj).startsWith("/")) {
                    if (code >= 0 && code < 256) {
                        u[code] = FontEncodings.glyphNameToUnicode(((String)obj).substring(1));
                    }
                    ++code;
                } else {
                    PDFError.error(-1, "Bad /Differences in font '" + tag + "'");
                }
            }
        }
        return u;
    }

    private void readWidths(PDFDict fontDict)
    {
        Object obj = fontDict.lookup("/Widths");
        if (obj instanceof PDFArray) {
            PDFArray a = (PDFArray)obj;
            double scale = type == TYPE3 ? 1000 * fontMatrix[0] : 1;
            Arrays.fill(widths, (int)Math.round(missingWidth * scale));
            obj = fontDict.lookup("/FirstChar");
            int first = obj instanceof Integer ? ((Integer)obj).intValue() : 0;
            for (int i = 0; i < a.getLength(); ++i) {
                Object v = a.get(i);
                if (first + i >= 0 && first + i < 256 && v instanceof Number) {
                    widths[first + i] = (int)Math.round(((Number)v).doubleValue() * scale);
                }
            }
            return;
        }
        // advances of the typeface at 1000 units per em
        Paint paint = new Paint();
        paint.setTypeface(RgxFontDict.makeTypeface(typefaceKey));
        paint.setTextSize(1000);
        int[] u = new int[8];
        for (int c = 0; c < 256; ++c) {
            int n = ctu.mapToUnicode(c, u);
            widths[c] = n > 0 ? Math.round(paint.measureText(new String(u, 0, n))) : missingWidth;
        }
    }

    @Override
    GfxFontChar getNextChar(String s, int i, int n)
    {
        GfxFontChar gfc = new GfxFontChar();
        int c = s.charAt(i) & 0xff;
        gfc.code = c;
        gfc.n = 1;
        gfc.uLen = ctu.mapToUnicode(c, gfc.u);
        gfc.dx = widths[c];
        return gfc;
    }
}
