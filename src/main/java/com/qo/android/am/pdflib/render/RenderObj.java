/*
 * A drawing object of a page, collected in user space by displayPage and drawn later through the
 * mapping of a RenderComps. glyphComps is CpdfRender's glyph RenderComps, which RenderContext
 * hands to every object; glyphs are drawn straight onto comps' canvas, so it is not used.
 */
package com.qo.android.am.pdflib.render;

public interface RenderObj
{
    void render(RenderComps comps, RenderComps glyphComps);
}
