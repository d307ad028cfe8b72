/*
 * The document outline (bookmarks, PDF 1.7 section 12.3.3), read once from the catalog's
 * /Outlines.
 */
package com.qo.android.am.pdflib.pdf;

import java.util.Vector;

public class Outline
{
    private final Vector<OutlineItem> items;

    Outline(Vector<OutlineItem> items)
    {
        this.items = items;
    }

    /**
     * The top-level OutlineItems in order; empty when the document has no outline.
     */
    public Vector<OutlineItem> getItems()
    {
        return items;
    }
}
