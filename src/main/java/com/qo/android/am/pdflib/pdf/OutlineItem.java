/*
 * An entry of the document outline: its title, its destination and its child entries.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Vector;

public class OutlineItem
{
    private final String title;
    private final LinkDest dest;
    private final Vector<OutlineItem> kids;

    OutlineItem(String title, LinkDest dest, Vector<OutlineItem> kids)
    {
        this.title = title;
        this.dest = dest;
        this.kids = kids;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The destination of /Dest or of a /GoTo action, named destinations resolved; null when the
     * entry has none.
     */
    public LinkDest getDest()
    {
        return dest;
    }

    /**
     * The child entries in order; empty when there are none.
     */
    public Vector<OutlineItem> getKids()
    {
        return kids;
    }
}
