/*
 * A /Link annotation of a page: its rectangle and where it leads, either a URI or a destination
 * in the document (named destinations already resolved).
 */
package com.qo.android.am.pdflib.pdf;

public class LinkAnnot
{
    private final double[] rect;
    private final String uri;
    private final LinkDest dest;

    LinkAnnot(double[] rect, String uri, LinkDest dest)
    {
        this.rect = rect;
        this.uri = uri;
        this.dest = dest;
    }

    /**
     * {x1, y1, x2, y2} in default user space, with x1 < x2 and y1 < y2.
     */
    public double[] getRect()
    {
        return rect;
    }

    /**
     * The URI of a /URI action, or null.
     */
    public String getURI()
    {
        return uri;
    }

    /**
     * The destination of a /Dest or a /GoTo action, or null.
     */
    public LinkDest getDest()
    {
        return dest;
    }
}
