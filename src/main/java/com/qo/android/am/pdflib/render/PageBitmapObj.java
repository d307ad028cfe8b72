/*
 * A page drawn once into a bitmap, kept with the components that drew it. This version never
 * stores such a page (RenderOutputDev.drawWithPageBitmap answers false).
 */
package com.qo.android.am.pdflib.render;

public class PageBitmapObj
{
    private RenderComps renderComps;

    public PageBitmapObj(RenderComps renderComps)
    {
        this.renderComps = renderComps;
    }

    public RenderComps getRenderComps()
    {
        return renderComps;
    }
}
