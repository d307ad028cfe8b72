/*
 * An image of a page: its encoded source (EncImageObj), its placement in user space and, once
 * decoded, its bitmap. render draws the bitmap through the image matrix with filtering and the
 * image's alpha; an image mask is painted in the fill colour through a colour filter.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.qo.android.am.pdflib.pdf.EncImageObj;

public class ImageObj implements RenderObj
{
    public EncImageObj encImgObj;
    /**
     * Bounding box of the image in user space.
     */
    public XYRect userBBox;
    /**
     * Bit 1: decode while drawing (the loader could not decode the image).
     */
    public int flags;
    /**
     * A copy scaled for the current drawing scale; dropped with the decoded image.
     */
    public Bitmap scaledImg;
    /** The innermost clip in force, or null. */
    public ClipObj clip;

    private final float[] matrix;
    private final int fillColor;
    private final float alpha;

    /**
     * matrix (6 values) maps the unit square of the image to user space, image row 0 at y = 1;
     * fillColor (ARGB) paints image masks; alpha applies to the whole image.
     */
    public ImageObj(EncImageObj encImgObj, float[] matrix, int fillColor, float alpha)
    {
        this.encImgObj = encImgObj;
        this.matrix = matrix;
        this.fillColor = fillColor;
        this.alpha = alpha;
        float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
        for (int i = 0; i < 4; ++i) {
            int u = i & 1, v = i >> 1;
            float x = matrix[0] * u + matrix[2] * v + matrix[4];
            float y = matrix[1] * u + matrix[3] * v + matrix[5];
            x1 = Math.min(x1, x);
            y1 = Math.min(y1, y);
            x2 = Math.max(x2, x);
            y2 = Math.max(y2, y);
        }
        int x = (int)Math.floor(x1), y = (int)Math.floor(y1);
        userBBox = new XYRect(x, y, (int)Math.ceil(x2) - x, (int)Math.ceil(y2) - y);
    }

    public void render(RenderComps comps, RenderComps glyphComps)
    {
        if (encImgObj == null) {
            return;
        }
        if (comps.clip != null) {
            // skip an image outside the area being drawn
            float scale = comps.getScale();
            XYRect dev = new XYRect((int)Math.floor(userBBox.x * scale) + comps.translateX,
                                    (int)Math.floor(userBBox.y * scale) + comps.translateY,
                                    (int)Math.ceil(userBBox.width * scale) + 2, (int)Math.ceil(userBBox.height * scale) + 2);
            dev.intersect(comps.clip);
            if (dev.width == 0 || dev.height == 0) {
                return;
            }
        }
        if (encImgObj.encImg == null && (flags & 1) != 0) {
            encImgObj.setEncodedImage(encImgObj.makeEncodedImage(null, userBBox.width, userBBox.height, 0, 0));
        }
        if (encImgObj.encImg == null) {
            return;
        }
        Bitmap bitmap = encImgObj.encImg.bitmap;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // bitmap pixel (px, py) is the unit-square point (px / w, 1 - py / h)
        Matrix m = new Matrix();
        m.setValues(new float[] {matrix[0] / w, -matrix[2] / h, matrix[2] + matrix[4],
                                 matrix[1] / w, -matrix[3] / h, matrix[3] + matrix[5], 0, 0, 1});
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        float a = alpha;
        if (encImgObj.imageMask) {
            paint.setColorFilter(new PorterDuffColorFilter(fillColor | 0xff000000, PorterDuff.Mode.SRC_IN));
            a *= (fillColor >>> 24) / 255f;
        }
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, a)) * 255));
        Canvas canvas = comps.canvas;
        int saveCount = comps.beginUserSpace(clip);
        canvas.drawBitmap(bitmap, m, paint);
        canvas.restoreToCount(saveCount);
    }
}
