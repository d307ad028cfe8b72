/*
 * An integer rectangle given by its top-left corner and its size, convertible to the platform's
 * Rect and RectF.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Rect;
import android.graphics.RectF;

public class XYRect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public XYRect()
    {
    }

    public XYRect(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public XYRect(XYRect rect)
    {
        set(rect.x, rect.y, rect.width, rect.height);
    }

    public void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect getRect()
    {
        return new Rect(x, y, x + width, y + height);
    }

    public RectF getRectF()
    {
        return new RectF(x, y, x + width, y + height);
    }

    public void translate(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    /**
     * Shrinks this rectangle to its overlap with rect; without an overlap it becomes empty.
     */
    public void intersect(XYRect rect)
    {
        int x1 = Math.max(x, rect.x);
        int y1 = Math.max(y, rect.y);
        int x2 = Math.min(x + width, rect.x + rect.width);
        int y2 = Math.min(y + height, rect.y + rect.height);
        set(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }
}
