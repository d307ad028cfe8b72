/*
 * A piece of a page the viewer outlines: a link, a selection or a search hit. rects are its
 * rectangles (one per line it covers), x, y, width and height bound them, and str is the link's
 * URI or the text covered. Coordinates are user space in page view and the reflowed layout's
 * pixels in reading view.
 */
package com.qo.android.am.pdflib.blocker;

import com.qo.android.am.pdflib.render.XYRect;

import java.util.Vector;

public class PageRect extends XYRect
{
    public Vector rects = new Vector();
    public String str;

    /**
     * Adds the rectangle from (x0, y0) to (x1, y1), rounded outwards, and widens the bounds.
     */
    void add(float x0, float y0, float x1, float y1)
    {
        int l = (int)Math.floor(x0), t = (int)Math.floor(y0);
        XYRect r = new XYRect(l, t, (int)Math.ceil(x1) - l, (int)Math.ceil(y1) - t);
        if (rects.isEmpty()) {
            set(r.x, r.y, r.width, r.height);
        } else {
            int r2 = Math.max(x + width, r.x + r.width), b2 = Math.max(y + height, r.y + r.height);
            x = Math.min(x, r.x);
            y = Math.min(y, r.y);
            width = r2 - x;
            height = b2 - y;
        }
        rects.addElement(r);
    }
}
