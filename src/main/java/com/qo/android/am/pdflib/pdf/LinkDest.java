/*
 * An explicit destination (PDF 1.7, section 12.3.2.2): a page and how to show it. The page is a
 * reference to a page object (isPageRef; PDFDoc.findPage gives its number) or, in a broken file,
 * a page number. Coordinates are in default user space; a null left, top or zoom of /XYZ means
 * "keep the current value", which the change flags report.
 */
package com.qo.android.am.pdflib.pdf;

public class LinkDest
{
    /*
     * kinds of destination
     */
    public static final int XYZ = 1;
    public static final int FIT = 2;
    public static final int FITH = 3;
    public static final int FITV = 4;
    public static final int FITR = 5;
    public static final int FITB = 6;
    public static final int FITBH = 7;
    public static final int FITBV = 8;

    private int kind;
    private PDFRef pageRef;
    private int pageNum;
    private double left;
    private double bottom;
    private double right;
    private double top;
    private double zoom;
    private boolean changeLeft;
    private boolean changeTop;
    private boolean changeZoom;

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
        boolean ok = true;
        if (kind == "/XYZ") {
            dest.kind = XYZ;
            dest.changeLeft = a.get(2) instanceof Number;
            dest.changeTop = a.get(3) instanceof Number;
            dest.changeZoom = a.get(4) instanceof Number && ((Number)a.get(4)).doubleValue() != 0;
            dest.left = num(a, 2);
            dest.top = num(a, 3);
            dest.zoom = num(a, 4);
        } else if (kind == "/Fit" || kind == "/FitB") {
            dest.kind = kind == "/Fit" ? FIT : FITB;
        } else if (kind == "/FitH" || kind == "/FitBH") {
            dest.kind = kind == "/FitH" ? FITH : FITBH;
            dest.changeTop = a.get(2) instanceof Number;
            dest.top = num(a, 2);
        } else if (kind == "/FitV" || kind == "/FitBV") {
            dest.kind = kind == "/FitV" ? FITV : FITBV;
            dest.changeLeft = a.get(2) instanceof Number;
            dest.left = num(a, 2);
        } else if (kind == "/FitR") {
            dest.kind = FITR;
            ok = a.getLength() >= 6;
            dest.left = num(a, 2);
            dest.bottom = num(a, 3);
            dest.right = num(a, 4);
            dest.top = num(a, 5);
        } else {
            ok = false;
        }
        if (!ok) {
            PDFError.error(-1, "Bad destination type");
            return null;
        }
        return dest;
    }

    private static double num(PDFArray a, int i)
    {
        Object obj = a.get(i);
        return obj instanceof Number ? ((Number)obj).doubleValue() : 0;
    }

    public int getKind()
    {
        return kind;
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

    public double getLeft()
    {
        return left;
    }

    public double getBottom()
    {
        return bottom;
    }

    public double getRight()
    {
        return right;
    }

    public double getTop()
    {
        return top;
    }

    public double getZoom()
    {
        return zoom;
    }

    public boolean getChangeLeft()
    {
        return changeLeft;
    }

    public boolean getChangeTop()
    {
        return changeTop;
    }

    public boolean getChangeZoom()
    {
        return changeZoom;
    }
}
