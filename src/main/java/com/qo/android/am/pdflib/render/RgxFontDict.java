/*
 * The system typefaces that stand in for PDF fonts (see FontObj), shared by the documents of one
 * view: RenderState makes one and hands it to CpdfRender. A typeface is chosen by a key that
 * GfxFont.findExtFontFile computes from the font's name and flags: a family (sans serif, serif or
 * monospace) and a style (bold, italic).
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Typeface;

import java.util.Hashtable;

public class RgxFontDict
{
    public static final int SANS = 0;
    public static final int SERIF = 1;
    public static final int MONO = 2;

    private final Hashtable<Integer, Typeface> typefaces = new Hashtable<Integer, Typeface>();

    public RgxFontDict()
    {
    }

    /**
     * The key of a family (SANS, SERIF or MONO) in a style.
     */
    public static int makeKey(int family, boolean bold, boolean italic)
    {
        return family << 2 | (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
    }

    /**
     * The typeface of key, made once and then kept.
     */
    public synchronized Typeface getTypeface(int key)
    {
        Typeface tf = typefaces.get(Integer.valueOf(key));
        if (tf == null) {
            tf = makeTypeface(key);
            typefaces.put(Integer.valueOf(key), tf);
        }
        return tf;
    }

    /**
     * A new typeface for key.
     */
    public static Typeface makeTypeface(int key)
    {
        int family = key >> 2;
        Typeface base = family == SERIF ? Typeface.SERIF : family == MONO ? Typeface.MONOSPACE
                        : Typeface.SANS_SERIF;
        return Typeface.create(base, key & 3);
    }
}
