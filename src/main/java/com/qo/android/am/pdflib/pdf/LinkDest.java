/*
 * An explicit destination (PDF 1.7, section 12.3.2.2): a page and how to show it. The page is a
 * reference to a page object (isPageRef; PDFDoc.findPage gives its number) or, in a broken file,
 * a page number. The viewer goes to the page; the kind (/XYZ, /Fit, ...) is only checked.
 */
package com.qo.android.am.pdflib.pdf;

public class LinkDest
{
    private PDFRef pageRef;
    private int pageNum;

    private LinkDest()
    {
    }

    /**
     * Reads a destination array [page /Kind params...]; null (reported) when it is malformed.
     */
    static LinkDest make(PDFArray a)
    {
        LinkDest dest = new LinkDest();
        Object page = a.getNF(0);
        if (page instanceof PDFRef) {
            dest.pageRef = (PDFRef)page;
        } else if (page instanceof Integer) {
            // a page index, as in remote destinations
            dest.pageNum = ((Integer)page).intValue() + 1;
        } else {
            PDFError.error(-1, "Bad page in destination");
            return null;
        }
        Object kind = a.get(1);
        boolean ok = kind == "/XYZ" || kind == "/Fit" || kind == "/FitB" || kind == "/FitH" || kind == "/FitBH" ||
                     kind == "/FitV" || kind == "/FitBV" || (kind == "/FitR" && a.getLength() >= 6);
        if (!ok) {
            PDFError.error(-1, "Bad destination type");
            return null;
        }
        return dest;
    }

    public boolean isPageRef()
    {
        return pageRef != null;
    }

    public PDFRef getPageRef()
    {
        return pageRef;
    }

    /**
     * The page number (1-based) when the destination gives a number instead of a reference.
     */
    public int getPageNum()
    {
        return pageNum;
    }
}
