/*
 * A clipping path of a page (W / W* in the content): render intersects the canvas clip with the
 * path, mapped from user space onto the canvas. The clip stays until the canvas is restored by a
 * StateObj or by the caller.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Matrix;
import android.graphics.Path;

public class ClipObj implements RenderObj
{
    public Path path;

    public ClipObj(Path path, boolean bEvenOdd)
    {
        this.path = path;
        path.setFillType(bEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    public void render(RenderComps comps, RenderComps glyphComps)
    {
        Matrix m = new Matrix();
        m.setScale(comps.getScale(), comps.getScale());
        m.postTranslate(comps.translateX, comps.translateY);
        Path p = new Path();
        path.transform(m, p);
        comps.canvas.clipPath(p);
    }
}
