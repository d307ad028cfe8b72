/*
 * Document-level information of an open PDFDoc: the strings and modification date of the
 * document information dictionary, the text extraction permission and the size and rotation of
 * each page. CpdfRender extends it with page loading; its loadFile and loadMem set doc.
 */
package com.qo.android.am.pdflib.pdf;

import com.qo.android.am.pdflib.render.RgxFontDict;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

public class CpdfInfo
{
    protected PDFDoc doc;
    protected RgxFontDict rgxFontDict;

    /**
     * docA is an open PDFDoc, or null when a subclass opens the document later.
     */
    public CpdfInfo(Object docA, RgxFontDict rgxFontDict)
    {
        if (docA instanceof PDFDoc) {
            doc = (PDFDoc)docA;
        }
        this.rgxFontDict = rgxFontDict;
    }

    /**
     * Closes the document.
     */
    public void close()
    {
        if (doc != null) {
            doc.close();
        }
    }

    public String getTitle()
    {
        return getInfoString("/Title");
    }

    public String getAuthor()
    {
        return getInfoString("/Author");
    }

    public String getSubject()
    {
        return getInfoString("/Subject");
    }

    public String getKeywords()
    {
        return getInfoString("/Keywords");
    }

    /*
     * A text string of the document information dictionary; null when it is absent.
     */
    private String getInfoString(String key)
    {
        PDFDict info = doc != null ? doc.getDocInfo() : null;
        Object obj = info != null ? info.lookup(key) : null;
        return obj instanceof PDFString ? ((PDFString)obj).getText() : null;
    }

    /**
     * The /ModDate of the document information; null when it is absent or malformed.
     */
    public GregorianCalendar getModDate()
    {
        PDFDict info = doc != null ? doc.getDocInfo() : null;
        Object obj = info != null ? info.lookup("/ModDate") : null;
        return obj instanceof PDFString ? parseDate(((PDFString)obj).getText()) : null;
    }

    /*
     * Parses a PDF date (PDF 1.7, section 7.9.4) "D:YYYYMMDDHHmmSSOHH'mm'": every field after the
     * year is optional, O is +, - or Z, and without O the time is local.
     */
    static GregorianCalendar parseDate(String s)
    {
        int i = s.startsWith("D:") ? 2 : 0;
        int n = s.length();
        // year, month, day, hour, minute, second
        int[] f = {0, 1, 1, 0, 0, 0};
        int[] max = {9999, 12, 31, 23, 59, 59};
        for (int k = 0; k < 6; ++k) {
            int w = k == 0 ? 4 : 2;
            int v = parseDigits(s, i, w);
            if (v < 0) {
                if (k == 0) {
                    return null;
                }
                break;
            }
            if (v > max[k] || (k > 0 && k < 3 && v < 1)) {
                return null;
            }
            f[k] = v;
            i += w;
        }
        TimeZone tz = TimeZone.getDefault();
        if (i < n) {
            char c = s.charAt(i);
            if (c == 'Z') {
                tz = TimeZone.getTimeZone("UTC");
            } else if (c == '+' || c == '-') {
                int hh = parseDigits(s, i + 1, 2);
                int j = i + 3 < n && s.charAt(i + 3) == '\'' ? i + 4 : i + 3;
                int mm = Math.max(0, parseDigits(s, j, 2));
                if (hh < 0 || hh > 23 || mm > 59) {
                    return null;
                }
                int offset = (hh * 60 + mm) * 60000;
                tz = new SimpleTimeZone(c == '-' ? -offset : offset, "");
            } else {
                return null;
            }
        }
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.clear();
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal;
    }

    /*
     * The value of w decimal digits at s[i]; -1 when they are not all there.
     */
    private static int parseDigits(String s, int i, int w)
    {
        if (i + w > s.length()) {
            return -1;
        }
        int v = 0;
        for (int k = i; k < i + w; ++k) {
            char c = s.charAt(k);
            if (c < '0' || c > '9') {
                return -1;
            }
            v = v * 10 + (c - '0');
        }
        return v;
    }

    public boolean okToExtractText()
    {
        return doc != null && doc.okToExtractText();
    }

    /**
     * The width of the crop box of page pageNum, in hundredths of a point, rotation not applied.
     */
    public int getPageWidth(int pageNum) throws BadPageNumException
    {
        double[] box = getPage(pageNum).getCropBox();
        return (int)Math.round((box[2] - box[0]) * 100);
    }

    /**
     * The height of the crop box of page pageNum, in hundredths of a point, rotation not applied.
     */
    public int getPageHeight(int pageNum) throws BadPageNumException
    {
        double[] box = getPage(pageNum).getCropBox();
        return (int)Math.round((box[3] - box[1]) * 100);
    }

    /**
     * The /Rotate of page pageNum: 0, 90, 180 or 270.
     */
    public int getPageRotation(int pageNum) throws BadPageNumException
    {
        return getPage(pageNum).getRotate();
    }

    /**
     * The link annotations of page pageNum, their rectangles mapped by Gfx.getPageMatrix to user
     * space at hDPI x vDPI ({x1, y1, x2, y2}, x1 < x2, y1 < y2); empty when the page has none.
     */
    public Vector<LinkAnnot> getPageLinks(int pageNum, double hDPI, double vDPI) throws BadPageNumException
    {
        Page page = getPage(pageNum);
        double[] m = Gfx.getPageMatrix(page, hDPI, vDPI);
        Vector<LinkAnnot> links = new Vector<LinkAnnot>();
        for (LinkAnnot link : doc.getLinks(pageNum)) {
            double[] r = link.getRect();
            double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int i = 0; i < 4; ++i) {
                double x = r[(i & 1) * 2], y = r[1 + (i >> 1) * 2];
                double ux = m[0] * x + m[2] * y + m[4], uy = m[1] * x + m[3] * y + m[5];
                box[0] = Math.min(box[0], ux);
                box[1] = Math.min(box[1], uy);
                box[2] = Math.max(box[2], ux);
                box[3] = Math.max(box[3], uy);
            }
            links.addElement(new LinkAnnot(box, link.getURI(), link.getDest()));
        }
        return links;
    }

    private Page getPage(int pageNum) throws BadPageNumException
    {
        Page page = doc != null ? doc.getPage(pageNum) : null;
        if (page == null) {
            throw new BadPageNumException("Bad page number " + pageNum);
        }
        return page;
    }
}
