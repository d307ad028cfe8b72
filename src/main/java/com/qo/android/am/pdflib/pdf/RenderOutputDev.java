/*
 * The output device of the content interpreter (Gfx): it collects the drawing objects of one page
 * in user space, hands each image to the page cache of its CpdfRender as it is met, passes page
 * progress (action 6) to the observer and tells the interpreter when the load is cancelled. It
 * also keeps the FontObj of each font in the CpdfRender's font table.
 */
package com.qo.android.am.pdflib.pdf;

import com.qo.android.am.pdflib.render.FontObj;
import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.RenderObj;

import java.util.Hashtable;
import java.util.Vector;

public class RenderOutputDev
{
    public PDFObserver pdfObserver;
    private CpdfRender pdfRender;
    private Vector objs;
    private int objsSize;
    private int pageWidth;
    private int pageHeight;
    private int hDPI;
    private int vDPI;
    private int lastPercent;

    public RenderOutputDev(CpdfRender pdfRender)
    {
        this.pdfRender = pdfRender;
    }

    /**
     * Starts a new object list for a page; width and height are in hundredths of a point of the
     * rotated, cropped page.
     */
    void startPage(int pageWidth, int pageHeight, int hDPI, int vDPI)
    {
        this.objs = new Vector();
        this.objsSize = 0;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.hDPI = hDPI;
        this.vDPI = vDPI;
        this.lastPercent = -1;
    }

    /**
     * Appends obj; size is its estimated memory in bytes.
     */
    void addObj(RenderObj obj, int size)
    {
        if (objs != null) {
            objs.addElement(obj);
            objsSize += size;
        }
    }

    void addImage(ImageObj imageObj)
    {
        addObj(imageObj, 64);
        if (pdfRender != null) {
            pdfRender.addToCache(imageObj, pdfObserver);
        }
    }

    /**
     * Reports page progress when the percentage has moved on.
     */
    void progress(int percent)
    {
        if (pdfObserver != null && percent != lastPercent) {
            lastPercent = percent;
            pdfObserver.pdfUpdate(6, percent);
        }
    }

    boolean cancelled()
    {
        return pdfObserver != null && pdfObserver.pdfCancelled();
    }

    /**
     * The FontObj of gfxFont from the CpdfRender's table (keyed by the font's object number),
     * made and stored there the first time.
     */
    FontObj getFontObj(GfxFont gfxFont)
    {
        Hashtable<Integer, Object> table = pdfRender != null ? pdfRender.getFontObjHashtable() : null;
        Integer key = Integer.valueOf(gfxFont.id.getNum());
        Object obj = table != null ? table.get(key) : null;
        if (obj instanceof FontObj && ((FontObj)obj).gfxFont == gfxFont) {
            return (FontObj)obj;
        }
        FontObj fontObj = new FontObj(gfxFont, pdfRender != null ? pdfRender.rgxFontDict : null);
        if (table != null) {
            table.put(key, fontObj);
        }
        return fontObj;
    }

    /**
     * The objects collected for the current page (null before a page or after setObjs(null)).
     */
    public Vector getObjs()
    {
        return objs;
    }

    /**
     * Estimated bytes of the collected objects.
     */
    public int getObjsSize()
    {
        return objsSize;
    }

    public void setObjs(Vector objs)
    {
        this.objs = objs;
        if (objs == null) {
            objsSize = 0;
        }
    }

    /**
     * Releases the objects of a page that leaves the cache. They hold no pooled resources, so
     * dropping the references is enough; the vector is left intact for a render still using it.
     */
    public void recycleObjs(Vector objs)
    {
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public int getHDPI()
    {
        return hDPI;
    }

    public int getVDPI()
    {
        return vDPI;
    }

    /**
     * Pages are drawn object by object, never through a whole-page bitmap.
     */
    public boolean drawWithPageBitmap()
    {
        return false;
    }

    public void close()
    {
        objs = null;
        objsSize = 0;
    }
}
