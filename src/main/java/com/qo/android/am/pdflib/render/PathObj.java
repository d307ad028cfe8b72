/*
 * A painted path of a page: an android.graphics.Path in user space, filled (nonzero or even-odd)
 * and/or stroked with its colours (alpha included), line width, caps, joins, miter limit and
 * dash, all in user space; a shader (in user space) paints the fill in place of its colour.
 * render maps user space onto the canvas through RenderComps.beginUserSpace.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

public class PathObj implements RenderObj
{
    public XYRect bbox;
    public Path path;
    public boolean bFill;
    public boolean bStroke;
    /** ARGB colours. */
    public int fillColor;
    public int strokeColor;
    /** A gradient for the fill, its alpha from fillColor; or null. */
    public Shader shader;
    /** Stroke parameters in user space; a width of 0 draws the thinnest line. */
    public float lineWidth;
    /** PDF line cap (0 butt, 1 round, 2 square) and join (0 miter, 1 round, 2 bevel). */
    public int lineCap;
    public int lineJoin;
    public float miterLimit;
    /** Dash array and phase, or null for a solid line. */
    public float[] dash;
    public float dashPhase;
    /** The innermost clip in force, or null. */
    public ClipObj clip;

    /**
     * path is in user space and is kept; bbox covers it (stroke width included).
     */
    public PathObj(Path path, XYRect bbox, boolean bFill, boolean bStroke, boolean bEvenOdd)
    {
        this.path = path;
        this.bbox = bbox;
        this.bFill = bFill;
        this.bStroke = bStroke;
        path.setFillType(bEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
    }

    /**
     * True when the user-space box r lies wholly outside the area that comps needs drawn.
     */
    static boolean isOutside(XYRect r, RenderComps comps)
    {
        XYRect clip = comps.clip;
        if (r == null || clip == null || comps.num <= 0) {
            return false;
        }
        float s = comps.getScale();
        float x1 = r.x * s + comps.translateX, y1 = r.y * s + comps.translateY;
        float x2 = (r.x + r.width) * s + comps.translateX, y2 = (r.y + r.height) * s + comps.translateY;
        return x2 < clip.x - 1 || y2 < clip.y - 1 || x1 > clip.x + clip.width + 1 || y1 > clip.y + clip.height + 1;
    }

    public void render(RenderComps comps, RenderComps glyphComps)
    {
        if (isOutside(bbox, comps)) {
            return;
        }
        Canvas c = comps.canvas;
        Paint p = comps.paint;
        int saveCount = comps.beginUserSpace(clip);
        try {
            p.setAntiAlias(true);
            if (bFill) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(fillColor);
                p.setShader(shader);
                c.drawPath(path, p);
            }
            if (bStroke) {
                p.setStyle(Paint.Style.STROKE);
                p.setColor(strokeColor);
                p.setStrokeWidth(lineWidth);
                p.setStrokeCap(lineCap == 1 ? Paint.Cap.ROUND : lineCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
                p.setStrokeJoin(lineJoin == 1 ? Paint.Join.ROUND : lineJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
                p.setStrokeMiter(miterLimit);
                if (dash != null) {
                    p.setPathEffect(new DashPathEffect(dash, dashPhase));
                }
                c.drawPath(path, p);
            }
        } finally {
            p.setPathEffect(null);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            c.restoreToCount(saveCount);
        }
    }
}
