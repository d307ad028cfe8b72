/*
 * What a render object draws with: the canvas, paint and bitmap of one target, and the mapping
 * set by setParms from user space (the pixels displayPage collected) to the canvas: device =
 * user * num / den + translate. The clip is the part of the canvas, in the same device
 * coordinates, that needs drawing.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RenderComps
{
    public Canvas canvas;
    public Paint paint;
    public Bitmap bitmap;

    public int num = 1;
    public int den = 1;
    public int translateX;
    public int translateY;
    public XYRect clip;

    public RenderComps(Canvas canvas, Paint paint, Bitmap bitmap, int[] scratchPad)
    {
        this.canvas = canvas;
        this.paint = paint;
        this.bitmap = bitmap;
    }

    public void setParms(int num, int den, int translateX, int translateY, XYRect clip, XYRect devRect, XYPoint scroll)
    {
        this.num = num;
        this.den = den;
        this.translateX = translateX;
        this.translateY = translateY;
        this.clip = clip;
    }

    /**
     * Scale from user space to the canvas.
     */
    public float getScale()
    {
        return (float)num / (float)den;
    }

    /**
     * Saves the canvas, maps user space onto it and clips it to clip and the clips it narrows;
     * the caller restores the returned count.
     */
    public int beginUserSpace(ClipObj clip)
    {
        int saveCount = canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(getScale(), getScale());
        for (; clip != null; clip = clip.parent) {
            canvas.clipPath(clip.path);
        }
        return saveCount;
    }

    /**
     * Frees the bitmap; the components are not used afterwards.
     */
    public void recycleObjs()
    {
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        canvas = null;
    }
}
