/*
 * A drawing object of a page, collected in user space by displayPage and drawn later through the
 * mapping of a RenderComps. glyphComps holds the shared glyph bitmap.
 */
package com.qo.android.am.pdflib.render;

public interface RenderObj
{
    void render(RenderComps comps, RenderComps glyphComps);
}
