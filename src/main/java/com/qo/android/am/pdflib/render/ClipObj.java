/*
 * A clipping path of a page (W / W* in the content), in user space, with the clip it narrows.
 * Each drawing object keeps the innermost clip in force when it was painted and applies the
 * chain itself (RenderComps.beginUserSpace), so it draws the same in whichever pass
 * RenderContext reaches it.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Path;

public class ClipObj
{
    public Path path;
    /** The clip in force when this one was set, or null. */
    public ClipObj parent;

    public ClipObj(Path path, boolean bEvenOdd, ClipObj parent)
    {
        this.path = path;
        this.parent = parent;
        path.setFillType(bEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }
}
