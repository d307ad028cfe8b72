/*
 * A font as the text objects draw it. STAND-IN FOR A GLYPH RASTERIZER: font programs embedded in
 * the PDF are not read; each glyph is drawn with the system Typeface that the font's name and
 * FontDescriptor flags pick (serif, sans serif or monospace; bold, italic), taken from the shared
 * RgxFontDict (the key comes from GfxFont.findExtFontFile). The 14 standard fonts without /Widths
 * take their advances from the same typeface (Gfx8BitFont).
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Typeface;

import com.qo.android.am.pdflib.pdf.GfxFont;

public class FontObj
{
    /** The key of this font in CpdfRender's table: the font's object number. */
    public int hashCode;
    public GfxFont gfxFont;
    private final Typeface typeface;

    public FontObj(GfxFont gfxFont, RgxFontDict dict)
    {
        this.gfxFont = gfxFont;
        this.hashCode = gfxFont.id.getNum();
        typeface = dict != null ? dict.getTypeface(gfxFont.typefaceKey)
                   : RgxFontDict.makeTypeface(gfxFont.typefaceKey);
    }

    /**
     * The typeface the glyphs are drawn with.
     */
    public Typeface getTypeface()
    {
        return typeface;
    }

    /**
     * Drops cached glyphs. The typeface is shared through RgxFontDict and no glyph bitmaps are
     * made, so there is nothing to drop.
     */
    public void clearGlyphCache()
    {
    }
}
