/*
 * One run of glyphs of a page with the same font, size, colour, render mode and glyph matrix, in
 * user space: each glyph's code, Unicode text, origin on the baseline and advance. The glyphs are
 * drawn with the font's stand-in system typeface (FontObj.getTypeface), one glyph's Unicode text
 * at each origin, so the layout follows the PDF even where the typeface's own widths differ.
 * Render modes: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible (kept for selection and
 * search); 4-7 draw as 0-3 (their clipping is not applied).
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class TextObj implements RenderObj
{
    public FontObj fontObj;
    public int numChars;
    public int[] codes;
    /** Unicode text of each glyph; "" when unknown. */
    public String[] unicodes;
    /** Origin of each glyph on the baseline, user space. */
    public float[] xs;
    public float[] ys;
    /** Advance of each glyph along the baseline, user space. */
    public float[] advances;
    /** Em size in user space. */
    public float fontSize;
    /** {a, b, c, d}: the glyph's x and y (down) axes in user space per unit of em size. */
    public float[] matrix;
    /** ARGB fill colour. */
    public int color;
    /** ARGB stroke colour and stroke width in user space, for render modes 1 and 2. */
    public int strokeColor;
    public float lineWidth;
    public int renderMode;
    /** Extent above and below the baseline in user space, both >= 0. */
    public float ascent;
    public float descent;
    /** All glyphs, user space. */
    public XYRect bbox;
    /** The innermost clip in force, or null. */
    public ClipObj clip;

    public TextObj()
    {
    }

    /**
     * A copy of count glyphs of src from first on, with its own arrays and box.
     */
    public TextObj(TextObj src, int first, int count)
    {
        fontObj = src.fontObj;
        numChars = count;
        codes = new int[count];
        unicodes = new String[count];
        xs = new float[count];
        ys = new float[count];
        advances = new float[count];
        System.arraycopy(src.codes, first, codes, 0, count);
        System.arraycopy(src.unicodes, first, unicodes, 0, count);
        System.arraycopy(src.xs, first, xs, 0, count);
        System.arraycopy(src.ys, first, ys, 0, count);
        System.arraycopy(src.advances, first, advances, 0, count);
        fontSize = src.fontSize;
        matrix = src.matrix.clone();
        color = src.color;
        strokeColor = src.strokeColor;
        lineWidth = src.lineWidth;
        renderMode = src.renderMode;
        ascent = src.ascent;
        descent = src.descent;
        computeBBox();
    }

    /**
     * Sets bbox to the union of the glyph boxes: each glyph's advance along the baseline by
     * ascent above and descent below it.
     */
    public void computeBBox()
    {
        float dx = matrix[0], dy = matrix[1];
        float len = (float)Math.hypot(dx, dy);
        if (len > 0) {
            dx /= len;
            dy /= len;
        } else {
            dx = 1;
            dy = 0;
        }
        float ux = matrix[2], uy = matrix[3];
        len = (float)Math.hypot(ux, uy);
        if (len > 0) {
            ux /= len;
            uy /= len;
        } else {
            ux = 0;
            uy = 1;
        }
        float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
        for (int i = 0; i < numChars; ++i) {
            for (int k = 0; k < 4; ++k) {
                float a = (k & 1) != 0 ? advances[i] : 0;
                float v = (k & 2) != 0 ? descent : -ascent;
                float x = xs[i] + a * dx + v * ux, y = ys[i] + a * dy + v * uy;
                x1 = Math.min(x1, x);
                y1 = Math.min(y1, y);
                x2 = Math.max(x2, x);
                y2 = Math.max(y2, y);
            }
        }
        if (numChars == 0) {
            bbox = new XYRect();
        } else {
            int ix = (int)Math.floor(x1), iy = (int)Math.floor(y1);
            bbox = new XYRect(ix, iy, (int)Math.ceil(x2) - ix, (int)Math.ceil(y2) - iy);
        }
    }

    public void render(RenderComps comps, RenderComps glyphComps)
    {
        int mode = renderMode & 3;
        if (mode == 3 || numChars == 0 || PathObj.isOutside(bbox, comps)) {
            return;
        }
        Canvas c = comps.canvas;
        Paint p = comps.paint;
        boolean upright = matrix[0] == 1 && matrix[1] == 0 && matrix[2] == 0 && matrix[3] == 1;
        Matrix m = upright ? null : new Matrix();
        int saveCount = comps.beginUserSpace(clip);
        try {
            p.setAntiAlias(true);
            p.setTypeface(fontObj != null ? fontObj.getTypeface() : null);
            p.setTextSize(fontSize);
            for (int pass = 0; pass < 2; ++pass) {
                if (pass == 0 && mode == 1 || pass == 1 && mode == 0) {
                    continue;
                }
                p.setStyle(pass == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
                p.setColor(pass == 0 ? color : strokeColor);
                p.setStrokeWidth(lineWidth);
                for (int i = 0; i < numChars; ++i) {
                    String u = unicodes[i];
                    if (u == null || u.length() == 0) {
                        continue;
                    }
                    if (upright) {
                        c.drawText(u, xs[i], ys[i], p);
                    } else {
                        m.setValues(new float[] {matrix[0], matrix[2], xs[i], matrix[1], matrix[3], ys[i], 0, 0, 1});
                        c.save();
                        c.concat(m);
                        c.drawText(u, 0, 0, p);
                        c.restore();
                    }
                }
            }
        } finally {
            p.setStyle(Paint.Style.FILL);
            c.restoreToCount(saveCount);
        }
    }
}
