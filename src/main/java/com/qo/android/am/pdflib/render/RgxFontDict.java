/*
 * Fonts shared by the documents of one view. The page engine fills it; until then it is an empty
 * holder that RenderState creates and hands to CpdfRender.
 */
package com.qo.android.am.pdflib.render;

public class RgxFontDict
{
    public RgxFontDict()
    {
    }
}
