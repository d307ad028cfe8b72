/*
 * An integer point, used for scroll positions and view centres.
 */
package com.qo.android.am.pdflib.render;

public class XYPoint
{
    public int x;
    public int y;

    public XYPoint()
    {
    }

    public XYPoint(XYPoint p)
    {
        this(p.x, p.y);
    }

    public XYPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
