/*
 * Loads the pages of a PDF document into an in-memory cache from a background thread and answers
 * display, selection, search and reflow queries from that cache. A caller opens a document with
 * loadFile or loadMem, then asks for pages with loadPdfPage or setPdfReadMode; these store a
 * command in a shared PageLoadInfo and wake the loader thread. For each page, the loader thread
 * first builds the drawing objects, then decodes the images, then builds a Blocker, and evicts
 * pages far from the focus page to keep within a byte budget. Progress goes to the parent observer
 * only while the focus page is loading. The shared flag bLoadPageCancelled lets a newer command
 * stop the current page part-way.
 */
package com.qo.android.am.pdflib.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.qo.android.am.pdflib.blocker.Blocker;
import com.qo.android.am.pdflib.blocker.PageRect;
import com.qo.android.am.pdflib.blocker.ReflowBlockObj;
import com.qo.android.am.pdflib.blocker.ReflowTextLineObj;
import com.qo.android.am.pdflib.render.EncodedImage;
import com.qo.android.am.pdflib.render.FontObj;
import com.qo.android.am.pdflib.render.ImageObj;
import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.PageBitmapObj;
import com.qo.android.am.pdflib.render.PathObj;
import com.qo.android.am.pdflib.render.RenderComps;
import com.qo.android.am.pdflib.render.RgxFontDict;
import com.qo.android.am.pdflib.render.TextObj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CpdfRender extends CpdfInfo implements PDFObserver
{
    /**
     * Size of the shared glyph bitmap. Every glyph rendering goes through the single RenderComps
     * built from it in the constructor.
     */
    public static final int GLYPHBITMAPWIDTH = 270;
    public static final int GLYPHBITMAPHEIGHT = 180;
    /**
     * One int per glyph bitmap pixel, so 270 * 180 = 48600 entries.
     */
    public static final int SCRATCHPADSIZE = GLYPHBITMAPWIDTH * GLYPHBITMAPHEIGHT;

    /**
     * Command codes that setNewCommand stores in PageLoadInfo. CMD_STOP makes the loader thread
     * leave its loop, and CMD_SETMODE can be taken up in the middle of a page load.
     */
    public static final int CMD_LOADPAGE = 1;
    public static final int CMD_STOP = 2;
    public static final int CMD_SETMODE = 3;

    private boolean bShowPageProgress;
    private RenderOutputDev renderOut;
    private PDFObserver parentPdfObserver;

    private int numPages;
    private int focusPageNum;

    /**
     * Page the loader thread is working on at the moment. It is reset to 0 after each page and
     * after a failure, so pdfUpdate and getObjs match it only while that page is actually loading.
     */
    private int loadingPageNum;
    /**
     * Current pass of the loader thread for loadingPageNum. setNewCommand reads it to decide
     * whether a read-mode request must cancel an image pass that is still running.
     */
    private int loadingPageState;
    private static final int LOADING_IDLE = 0;
    private static final int LOADING_OBJS = 1;
    private static final int LOADING_IMAGES = 2;
    private static final int LOADING_BLOCKS = 3;

    /**
     * FontObj instances keyed by their hashCode field. compactCaches replaces this table with only
     * the fonts that cached pages still use, and clearFontObjHashtable sets it to null.
     */
    private Hashtable<Integer, Object> fontObjHashtable;
    /**
     * Byte budget for cached pages. When it is 0, only the requested page is loaded and the
     * previous page is cleared completely when a different page is asked for.
     */
    private int pageCacheSize;
    private PageCache pageCache;
    private RenderComps glyphRenderComps;
    private PageBitmapObj reusedPageBitmapObj;
    /**
     * Runs until it reads CMD_STOP. stop() joins it and then sets this field to null.
     */
    Thread loaderThread;
    private PageLoadInfo pageLoadInfo;

    /**
     * Set by setNewCommand and cleared by the loader thread at the start of each page. The loader
     * thread checks it between passes, and so does any code that calls pdfCancelled, so the rest
     * of a page's work can be dropped.
     */
    public boolean bLoadPageCancelled;

    /**
     * Everything cached for one page: drawing objects and their size, page dimensions, the image
     * list with decoded and estimated image bytes, the blocker, and an error mark.
     */
    private static class PageCacheInfo
    {
        public Vector objs;
        /**
         * Bytes that objs count toward PageCache.totalSize. clearObjs subtracts exactly this
         * amount.
         */
        public int objsSize;
        public int width;
        public int height;
        public PageBitmapObj pageBitmapObj;
        public Blocker blocker;
        private Vector imageObjs;
        /**
         * Bytes of images actually decoded for the page. Comparing it with encImagesSizeEstimate
         * gives the memory that loading the remaining images could still need.
         */
        private int encImagesSize;
        private int encImagesSizeEstimate;
        /**
         * Set by setPageError after a failure while loading. The loader then skips this page on
         * later requests and only reports the error for it.
         */
        private boolean bPageError;
        /**
         * True when the blocker was built from text objects alone. getBlocker hides such a blocker
         * from callers that need paths and images.
         */
        private boolean bBlockerTextOnly;

        PageCacheInfo()
        {
            this.imageObjs = new Vector();
        }
    }

    /**
     * Builds the shared glyph drawing parts, creates the output device and starts the loader
     * thread. The thread then waits idle until a command arrives.
     */
    public CpdfRender(RgxFontDict rgxFontDict, boolean bShowPageProgress, int pageCacheSize)
    {
        super(null, rgxFontDict);
        this.bShowPageProgress = bShowPageProgress;
        this.bShowPageProgress = false; //page progress display is disabled
        this.pageCacheSize = pageCacheSize;
        this.fontObjHashtable = new Hashtable<Integer, Object>();
        // ARGB_8888 keeps an alpha channel for drawing glyphs.
        Bitmap glyphBitmap = Bitmap.createBitmap(GLYPHBITMAPWIDTH, GLYPHBITMAPHEIGHT, Bitmap.Config.ARGB_8888);
        Canvas glyphCanvas = new Canvas(glyphBitmap);
        Paint glyphPaint = new Paint();
        int[] glyphScratchPad = new int[SCRATCHPADSIZE];
        this.glyphRenderComps = new RenderComps(glyphCanvas, glyphPaint, glyphBitmap, glyphScratchPad);
        reusedPageBitmapObj = new PageBitmapObj(glyphRenderComps);
        // The output device's observer is set to this object. Progress and cancel queries made
        // through that field therefore reach this class's pdfUpdate and pdfCancelled.
        this.renderOut = new RenderOutputDev(this);
        this.renderOut.pdfObserver = this;
        this.focusPageNum = 0;
        // Started last so that the thread begins only after all the fields it uses exist.
        // pageCache still stays null until loadFile or loadMem runs.
        startLoaderThread();
    }

    /**
     * Per-document page cache that tracks the bytes used in totalSize and frees pages by their
     * distance from the focus page. Only the loader thread and the query methods of the enclosing
     * class use it.
     */
    private static class PageCache
    {
        private PageCacheInfo[] pageCacheInfoArray;
        private int totalSize; //object & image memory used, excluding shared objects (fonts, color spaces)
        private CpdfRender pdfRender;
        /**
         * Range of page numbers that may hold cached objects. setObjs widens it, and optimizeCache
         * shrinks it to the pages that still have objects. The loops over pages scan only this
         * range.
         */
        private int minPageNum;
        private int maxPageNum;

        PageCache(CpdfRender pdfRender)
        {
            this.pdfRender = pdfRender;
            //page numbers are 1-relative, pageCacheInfoArray is 0-relative
            this.pageCacheInfoArray = new PageCacheInfo[this.pdfRender.numPages + 1];
            this.totalSize = 0;
            // Counts 16 bytes for each XRef entry from the start. For example, 2000 objects give a
            // base size of 32000 bytes before any page is loaded.
            this.totalSize += (this.pdfRender.doc.getXRef().getNumObjects() * 16); //need XRef entries
            minPageNum = this.pdfRender.numPages;
            maxPageNum = 0;
        }

        /**
         * Creates the entry the first time a page is used, so callers never get null for any index
         * from 0 to numPages.
         */
        private PageCacheInfo getPageCacheInfo(int pageNum)
        {
            if (this.pageCacheInfoArray[pageNum] == null)
            {
                this.pageCacheInfoArray[pageNum] = new PageCacheInfo();
            }
            return this.pageCacheInfoArray[pageNum];
        }

        /**
         * Decodes one image on the loader thread while reporting progress across the given
         * percentage range. Returns true only if a decode was attempted, that is, when the image
         * has an encoded source that was not decoded yet. An exception is swallowed and the flag
         * reached so far is returned.
         */
        private boolean loadImage(ImageObj imageObj, PDFObserver pdfObserver, int pageNum, int loadStartPercentage, int loadEndPercentage)
        {
            EncImageObj encImageObj = imageObj.encImgObj;
            boolean bObserverUpdated = false;
            try
            {
                // Already decoded, for example by addToCache on the focus page, so nothing is
                // counted twice.
                if (encImageObj != null && encImageObj.encImg != null)
                {
                    //already loaded
                }
                else if (encImageObj != null)
                {
                    bObserverUpdated = true;
                    // The page's share of the progress bar is passed on, so the decoder can report
                    // intermediate progress between the two percentages.
                    EncodedImage encImg = encImageObj.makeEncodedImage(pdfObserver, imageObj.userBBox.width, imageObj.userBBox.height, loadStartPercentage, loadEndPercentage);
                    encImageObj.setEncodedImage(encImg);
                    if (encImg != null)
                    {
                        PageCacheInfo pageCacheInfo = getPageCacheInfo(pageNum);
                        int encImgSize = encImg.getLength();
                        pageCacheInfo.encImagesSize += encImgSize;
                        totalSize += encImgSize;
                    }
                    else if (!pdfObserver.pdfCancelled())
                    {
                        //render on display thread if possible
                        imageObj.flags |= 1;
                    }
                }
            }
            catch (Exception e)
            {
            }
            return bObserverUpdated;
        }

        /**
         * Called while a page's objects are being built. It always records the image in the page's
         * list and adds its estimated size. It decodes right away only for DCT-stream images on
         * the focus page that pass the readInfo check.
         */
        void addToCache(ImageObj imageObj, int pageNum, boolean bImageOnFocusPage, PDFObserver pdfObserver)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            pageCacheInfo.imageObjs.addElement(imageObj);              
            EncImageObj encImageObj = imageObj.encImgObj;
            if (encImageObj != null)
            {
                // The estimate is added even when no decode happens here. The loader thread later
                // uses it to judge whether the images of a page fit into the free memory.
                pageCacheInfo.encImagesSizeEstimate += imageObj.encImgObj.getEncImgSizeEstimate(imageObj.userBBox.width, imageObj.userBBox.height);
                boolean bLoadMemImageNow = false;
                if (encImageObj.str instanceof DCTStream)
                {
                    DCTStream dctStream = (DCTStream)(encImageObj.str);
                    //load images on focus page now
                    if (bImageOnFocusPage)
                    {
                        // Only a baseline JPEG, or a single-component color map, makes the image
                        // decode right now. Any other focus-page JPEG waits for loadPageImages.
                        int type = dctStream.readInfo();
                        if (type == DCTStream.BASELINE || encImageObj.colorMap.getNumPixelComps() == 1)
                        {
                            bLoadMemImageNow = true;
                        }
                    }
                }
                if (bLoadMemImageNow)
                {
                    // Synchronous decode with no observer and a 0 to 0 range, so no progress is
                    // reported for it.
                    EncodedImage encImg = encImageObj.makeEncodedImage(null, imageObj.userBBox.width, imageObj.userBBox.height, 0, 0);
                    imageObj.encImgObj.setEncodedImage(encImg);
                    if (encImg != null)
                    {
                        int encImgSize = encImg.getLength();
                        pageCacheInfo.encImagesSize += encImgSize;
                        this.totalSize += encImgSize;
                    }
                    else if (!pdfObserver.pdfCancelled())
                    {
                        //render on display thread if possible
                        imageObj.flags |= 1;
                    }
                }
            }
        }

        /**
         * Hands the blocker's objects back through recycleObjs before dropping it. Nothing is
         * subtracted from totalSize because blocker memory is not counted there.
         */
        void clearBlocker(int pageNum)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            Blocker blocker = pageCacheInfo.blocker;
            if (blocker != null)
            {
                blocker.recycleObjs();
                pageCacheInfo.blocker = null;
            }
        }

        /**
         * Drops the decoded data and the scaled copy of each decoded image on the page, then
         * subtracts the page's decoded bytes from totalSize. The image list and the estimate are
         * kept, so the images can be decoded again later.
         */
        public void clearImageObjs(int pageNum)
        {
            Vector imageObjs = this.getImageObjs(pageNum);
            for (Enumeration enumeration = imageObjs.elements(); enumeration.hasMoreElements(); )
            {
                ImageObj imageObj = (ImageObj)enumeration.nextElement();
                if (imageObj.encImgObj != null && imageObj.encImgObj.encImg != null)
                {
                    imageObj.encImgObj.encImg = null;
                    imageObj.scaledImg = null;
                }
            }

            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            this.totalSize -= pageCacheInfo.encImagesSize;
            pageCacheInfo.encImagesSize = 0;
        }

        /**
         * Recycles the page's drawing objects through the output device and subtracts their size.
         * The image list and its estimate are reset too, because they were filled while those
         * objects were built.
         */
        void clearObjs(int pageNum)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            this.pdfRender.getRenderOutputDev().recycleObjs(pageCacheInfo.objs);
            this.totalSize -= pageCacheInfo.objsSize;            
            pageCacheInfo.objs = null;
            pageCacheInfo.objsSize = 0;
            pageCacheInfo.imageObjs.removeAllElements();
            pageCacheInfo.encImagesSizeEstimate = 0;
        }

        /**
         * Releases the page's objects, decoded image bytes, blocker and bitmap, in that order, and
         * subtracts their sizes from totalSize.
         */
        void clearPage(int pageNum)
        {
            if (this.getPageCacheInfo(pageNum) != null)
            {
                this.clearObjs(pageNum);
                this.clearImageObjs(pageNum);
                this.clearBlocker(pageNum);
                this.clearPageBitmapObj(pageNum);
            }
        }

        void clearPageBitmapObj(int pageNum)
        {
            this.getPageCacheInfo(pageNum).pageBitmapObj = null;
        }

        /**
         * Covers only minPageNum to maxPageNum. Outside that range no page ever had objects stored
         * by setObjs.
         */
        void clearPages()
        {
            for (int i = this.minPageNum; i <= this.maxPageNum; ++i)
            {
                if (this.getPageCacheInfo(i) != null)
                {
                    this.clearPage(i);
                }
            }
        }

        /**
         * Collects the fonts still used by the text objects of cached pages and of their reflow
         * lines. It then clears the glyph caches of all other FontObjs and removes unused GfxFont
         * entries from the XRef object cache. Run it after pages are evicted, because getTotalSize
         * charges every cached GfxFont.
         */
        void compactCaches()
        {
            Hashtable<Integer, Object> fonts = new Hashtable<Integer, Object>();
            Hashtable<Integer, Object> fontObjsHashTable = new Hashtable<Integer, Object>();
            for (int pageNum = this.minPageNum; pageNum <= this.maxPageNum; ++pageNum)
            {
                PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
                if (pageCacheInfo.objs != null)
                {
                    int objsSize = pageCacheInfo.objs.size();
                    for (int i = 0; i < objsSize; ++i)
                    {
                        Object obj = pageCacheInfo.objs.elementAt(i);
                        if (obj instanceof TextObj)
                        {
                            TextObj textObj = (TextObj)obj;
                            // GfxFonts are keyed by their object number, which is also their key
                            // in the XRef objCache. FontObjs are keyed by their hashCode field,
                            // like fontObjHashtable.
                            fonts.put(textObj.fontObj.gfxFont.id.getNum(), textObj.fontObj.gfxFont);
                            fontObjsHashTable.put(textObj.fontObj.hashCode, textObj.fontObj);
                        }
                    }
                    // Reflow lines can hold text objects of their own, so their fonts must be kept
                    // alive as well.
                    if (pageCacheInfo.blocker != null)
                    {
                        Vector reflowBlocks = pageCacheInfo.blocker.getReflowBlocks();
                        if (reflowBlocks != null)
                        {
                            for (Enumeration enumReflowBlocks = reflowBlocks.elements(); enumReflowBlocks.hasMoreElements(); )
                            {
                                ReflowBlockObj reflowBlockObj = (ReflowBlockObj)enumReflowBlocks.nextElement();
                                for (Enumeration enumObjs = reflowBlockObj.objs.elements(); enumObjs.hasMoreElements(); )
                                {
                                    Object obj = enumObjs.nextElement();
                                    if (obj instanceof ReflowTextLineObj)
                                    {
                                        ReflowTextLineObj reflowTextLineObj = (ReflowTextLineObj)obj;
                                        for (Enumeration enumTextObjsInLine = reflowTextLineObj.textObjs.elements(); enumTextObjsInLine.hasMoreElements(); )
                                        {
                                            TextObj textObj = (TextObj)enumTextObjsInLine.nextElement();
                                            fonts.put(textObj.fontObj.gfxFont.id.getNum(), textObj.fontObj.gfxFont);
                                            fontObjsHashTable.put(textObj.fontObj.hashCode, textObj.fontObj);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //clean up unused fontObjs and fonts
            Hashtable<Integer, Object> fontObjHashtable = pdfRender.getFontObjHashtable();
            // A FontObj that no cached page uses loses its glyph cache but stays in the old table.
            // That table is then replaced below.
            for (Enumeration<Object> enumeration = fontObjHashtable.elements(); enumeration.hasMoreElements(); )
            {
                FontObj fontObj = (FontObj)enumeration.nextElement();
                if (!fontObjsHashTable.containsKey(fontObj.hashCode))
                {
                    fontObj.clearGlyphCache();
                }
            }
            // Only GfxFont entries are checked. Other cached objects are never removed here.
            Hashtable<Integer, Object> objCache = pdfRender.doc.getXRef().objCache;
            for (Enumeration<Object> enumeration = objCache.elements(); enumeration.hasMoreElements(); )
            { //iterate round objCache, not fonts
                Object obj = enumeration.nextElement();
                if (obj instanceof GfxFont)
                {
                    GfxFont gfxFont = (GfxFont)obj;
                    int hashkey = gfxFont.id.getNum();
                    if (!fonts.containsKey(hashkey))
                    {
                        objCache.remove(hashkey);
                    }
                }
            }
            // The new table holds only the FontObjs found above, so later lookups miss the dropped
            // ones.
            pdfRender.setFontObjHashtable(fontObjsHashTable);
        }

        /**
         * Returns null when the cached blocker was built from text only and the caller needs a
         * full one. loadPageBlocks then builds a new blocker for that caller.
         */
        Blocker getBlocker(int pageNum, boolean bGetTextOnlyOK)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            Blocker blocker;
            if (bGetTextOnlyOK || !pageCacheInfo.bBlockerTextOnly)
            {
                blocker = pageCacheInfo.blocker;
            }
            else
            {
                blocker = null;
            }
            return blocker;
        }

        public int getEncImagesSize(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).encImagesSize;
        }

        public int getEncImagesSizeEstimate(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).encImagesSizeEstimate;
        }

        public Vector getImageObjs(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).imageObjs;
        }

        Vector getObjs(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).objs;
        }

        PageBitmapObj getPageBitmapObj(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).pageBitmapObj;
        }

        boolean getPageError(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).bPageError;
        }

        int getPageHeight(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).height;
        }
        
        int getPageWidth(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).width;
        }

        /**
         * Adds a flat 50 * 1024 bytes for each GfxFont in the XRef object cache to the tracked
         * size. For example, a tracked size of 1,000,000 bytes with 3 cached fonts gives 1,000,000
         * + 3 * 51200 = 1,153,600.
         */
        int getTotalSize()
        {
            XRef xref = this.pdfRender.doc.getXRef();
            int totalSize = this.totalSize;
            Hashtable objCache = xref.objCache;
            for (Enumeration enumeration = objCache.elements(); enumeration.hasMoreElements(); )
            {
                Object obj = enumeration.nextElement();
                if(obj instanceof GfxFont)
                {
                    totalSize += (50 * 1024);
                }
            }
            return totalSize;
        }

        boolean isTextOnly(int pageNum)
        {
            return this.getPageCacheInfo(pageNum).bBlockerTextOnly;
        }

        /**
         * Frees memory until getTotalSize() is no more than maxSize, in two stages: first decoded
         * images, then whole pages. Each step picks the page with the highest distance cost from
         * focusPageNum. Returns whether the size fits at the end.
         */
        boolean optimizeCache(int focusPageNum, int maxSize)
        {
            //clear encoded images
            boolean bSizeOK = false;
            for (boolean bEncImages = false; this.getTotalSize() > maxSize && !bEncImages; )
            {
                int nearest = 0, farthest = 0;
                //find page number farthest away from focusPageNum
                for (int pageNum = this.minPageNum; pageNum <= this.maxPageNum; ++pageNum)
                {
                    if (pageCacheInfoArray[pageNum] != null && pageCacheInfoArray[pageNum].encImagesSize > 0)
                    {
                        // Pages after the focus page cost their distance, the page just before the
                        // focus page costs 1, and earlier pages cost three times their distance.
                        // With focus page 10: page 14 costs 4, page 9 costs 1 and page 7 costs 9,
                        // so page 7 is freed first.
                        int cost = (pageNum - focusPageNum >= 0) ? pageNum - focusPageNum : (focusPageNum - pageNum == 1) ? 1 : (focusPageNum - pageNum) * 3;
                        if (cost > farthest)
                        {
                            farthest = cost;
                            nearest = pageNum;
                        }
                    }
                }
                // Requiring a cost above 1 keeps the images of the focus page and of both
                // neighbours. When no other page has decoded images, the image stage ends.
                if (nearest != 0 && farthest > 1)
                {
                    this.clearImageObjs(nearest);
                    this.clearBlocker(nearest); //blocker is derived from imageObjs
                    bEncImages = false;
                    continue;
                }
                bEncImages = true;
            }

            //clear page objects
            boolean bObjs = false;
            // Second stage: whole pages are freed. This runs only while the cache is still over
            // the limit after the image stage.
            while (this.getTotalSize() > maxSize && !bObjs)
            {
                //find page number farthest away from focusPageNum
                int nearest = 0, farthest = 0;
                // Both bounds start at the focus page, so the new range always includes it, even
                // when the focus page has no objects.
                int minObjPageNum = focusPageNum;
                int maxObjPageNum = focusPageNum;
                for (int pageNum = this.minPageNum; pageNum <= this.maxPageNum; ++pageNum)
                {
                    if (pageCacheInfoArray[pageNum] != null && pageCacheInfoArray[pageNum].objsSize > 0)
                    {
                        int cost = (pageNum - focusPageNum >= 0) ? pageNum - focusPageNum : (focusPageNum - pageNum == 1) ? 1 : (focusPageNum - pageNum) * 3;
                        if (cost > farthest)
                        {
                            farthest = cost;
                            nearest = pageNum;
                        }
                        if (pageNum < minObjPageNum)
                            minObjPageNum = pageNum;
                        maxObjPageNum = pageNum;
                    }
                }
                // Later scans skip pages that no longer hold objects.
                this.minPageNum = minObjPageNum;
                this.maxPageNum = maxObjPageNum;
                // The focus page costs 0 and can never beat the starting value of farthest, so it
                // is never freed here. The stage ends when only the focus page, or no page at all,
                // holds objects.
                if (nearest != 0)
                {
                    this.clearPage(nearest);
                    // Compacting after each eviction drops fonts that only the freed page used.
                    // This lowers the font charge in getTotalSize before the next check.
                    this.compactCaches();
                    bObjs = false;
                    continue;
                }
                bObjs = true;
            }
        
            // May still be false when only the focus page is left. Callers then decide whether to
            // load anyway.
            bSizeOK = (this.getTotalSize() <= maxSize);
            return bSizeOK;
        }

        /**
         * The text-only mark is stored together with the blocker, so getBlocker can refuse a
         * partial blocker.
         */
        void setBlocker(Blocker blocker, int pageNum, boolean bBlockerTextOnly)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            pageCacheInfo.blocker = blocker;
            pageCacheInfo.bBlockerTextOnly = bBlockerTextOnly;
        }

        /**
         * Takes the objects that the output device produced for one page. It also widens the
         * minPageNum to maxPageNum range so that eviction and compaction loops reach this page.
         */
        void setObjs(Vector objs, int objsSize, int width, int height, int pageNum)
        {
            PageCacheInfo pageCacheInfo = this.getPageCacheInfo(pageNum);
            pageCacheInfo.objs = objs;
            pageCacheInfo.objsSize = objsSize;
            pageCacheInfo.width = width;
            pageCacheInfo.height = height;
            this.totalSize += objsSize;            
            if (pageNum < minPageNum)
                minPageNum = pageNum;
            if (pageNum > maxPageNum)
                maxPageNum = pageNum;
        }

        void setPageBitmapObj(PageBitmapObj pageBitmapObj, int pageNum)
        {
            this.getPageCacheInfo(pageNum).pageBitmapObj = pageBitmapObj;
        }

        /**
         * Releases the page's objects first. Once marked, the page is never loaded again; the
         * loader only reports the error when it is the focus page.
         */
        void setPageError(int pageNum)
        {
            this.clearObjs(pageNum);
            this.getPageCacheInfo(pageNum).bPageError = true;
        }
    }

    /**
     * Entry point used while a page is being built. It routes the image to the page the loader is
     * working on and tells it whether that page is in focus.
     */
    public void addToCache(ImageObj imageObj, PDFObserver pdfObserver)
    {
        boolean bImageOnFocusPage = (loadingPageNum == focusPageNum);
        this.pageCache.addToCache(imageObj, loadingPageNum, bImageOnFocusPage, pdfObserver);
    }

    /**
     * Clears each font's glyph cache and then sets the table to null. Callers of
     * getFontObjHashtable must handle null after this.
     */
    public void clearFontObjHashtable()
    {
        if (this.fontObjHashtable != null)
        {
            Enumeration<Object> enumeration = this.fontObjHashtable.elements();
            while (enumeration.hasMoreElements())
            {
                ((FontObj)enumeration.nextElement()).clearGlyphCache();
            }
            this.fontObjHashtable.clear();
            this.fontObjHashtable = null;
        }
    }

    /**
     * The loader thread is stopped and joined first, so no background pass touches the document,
     * fonts or cache while they are released.
     */
    @Override
    public void close()
    {
        this.stop();
        super.close();
        this.renderOut.close();
        this.clearFontObjHashtable();
        this.reusedPageBitmapObj = null;
        this.glyphRenderComps.recycleObjs();
        this.glyphRenderComps = null;
        if (this.pageCache != null) this.pageCache.clearPages();
    }

    public boolean drawWithPageBitmap()
    {
        return this.renderOut.drawWithPageBitmap();
    }

    public LinkDest findDest(String linkDestName)
    {
        return doc.findDest(linkDestName);
    }

    public int findPage(PDFRef pdfRef)
    {
        return doc.findPage(pdfRef);
    }

    public int getCachedNumPages()
    {
        return this.numPages;
    }

    public long getFileSize()
    {
        return this.doc.getFileSize();
    }

    public Hashtable<Integer, Object> getFontObjHashtable()
    {
        return this.fontObjHashtable;
    }

    public RenderComps getGlyphRenderComps()
    {
        return this.glyphRenderComps;
    }

    public Vector getLinkRects(boolean bVisible, int pageNum)
    {
        Blocker blocker = this.pageCache.getBlocker(pageNum, false);
        return (blocker != null) ? blocker.getLinkRects(bVisible) : null;
    }

    public int getLoadingPageNum()
    {
        return this.loadingPageNum;
    }

    /**
     * Falls back to the objects that the output device is still collecting for the page being
     * loaded. A page can therefore be drawn before it finishes loading.
     */
    public Vector getObjs(int pageNum)
    {
        Vector objs = this.pageCache.getObjs(pageNum);
        if (objs == null && pageNum == this.loadingPageNum)
        {
            objs = renderOut.getObjs();
        }
        return objs;
    }

    public Vector getOutline()
    {
        return this.doc.getOutline().getItems();
    }

    public PageBitmapObj getPageBitmapObj(int pageNum)
    {
        return this.pageCache.getPageBitmapObj(pageNum);
    }

    public RenderComps getPageRenderComps(int pageNum)
    {
        PageBitmapObj pageBitmapObj = this.pageCache.getPageBitmapObj(pageNum);
        return (pageBitmapObj != null) ? pageBitmapObj.getRenderComps() : null;
    }

    public Vector getReflowBlocks(int pageNum)
    {
        Blocker blocker = this.pageCache.getBlocker(pageNum, false);
        return (blocker != null) ? blocker.getReflowBlocks() : null;
    }

    public RenderOutputDev getRenderOutputDev()
    {
        return this.renderOut;
    }

    public PageRect getSelectedText(RectF dragRect, boolean bCharNearCursor, boolean bSelectWord, int pageNum)
    {
        Blocker blocker = this.pageCache.getBlocker(pageNum, false);
        return (blocker != null) ? blocker.getSelectedText(dragRect, bCharNearCursor, bSelectWord) : null;
    }

    /**
     * A page is blank only when its object list is cached and empty. In page-bitmap mode, or when
     * nothing is cached, it is never reported as blank.
     */
    public boolean isBlankPage(int pageNum)
    {
        boolean bIsBlankPage;
        if (this.drawWithPageBitmap())
        {
            bIsBlankPage = false;
        }
        else
        {
            Vector objs = this.pageCache.getObjs(pageNum);
            bIsBlankPage = (objs != null) ? (objs.size() == 0) : false;
        }
        return bIsBlankPage;
    }

    public boolean isFocusPage(int pageNum)
    {
        return (pageNum == this.focusPageNum);
    }

    public boolean isTextOnly(int pageNum)
    {
        return this.pageCache.isTextOnly(pageNum);
    }

    /**
     * Synchronized with loadMem and stop, so only one document is opened at a time. doc and
     * numPages must be set before the PageCache is built, because its constructor sizes itself
     * from them.
     */
    public synchronized void loadFile(String pdfFileName, String ownerPwd, PDFObserver pdfObserver) throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        this.parentPdfObserver = pdfObserver;
        doc = null; //drop old document before loading a new one
        doc = new PDFDoc(pdfFileName, ownerPwd, ownerPwd, this);
        numPages = doc.getNumPages();
        pageCache = new PageCache(this);

        // Reports action 3 with data 0 once the document is open. The report reaches the parent
        // observer only while loadingPageNum equals focusPageNum.
        this.pdfUpdate(3, 0);
    }

    public synchronized void loadMem(final byte[] bytes, String pdfFileName, PDFObserver pdfObserver) throws OpenFileException, DamagedException, EncryptedException, BadCatalogException
    {
        this.parentPdfObserver = pdfObserver;
        doc = null; //drop old document before loading a new one
        MemStream memStream = new MemStream(bytes, 0, bytes.length, null);
        doc = new PDFDoc(memStream, pdfFileName, pdfFileName, this);
        numPages = doc.getNumPages();
        pageCache = new PageCache(this);
        this.pdfUpdate(3, 0);
    }

    /**
     * Builds the blocker for a page that already has cached objects; without them it does nothing.
     * A cancelled build is dropped instead of stored, and action 10 is sent only for a build that
     * was not cancelled.
     */
    public void loadPageBlocks(int pageNum, boolean bTextOnly)
    {
        Vector objs = this.pageCache.getObjs(pageNum);
        if (objs != null)
        {
            //load page blocks
            int blockerWidth = this.pageCache.getPageWidth(pageNum) / 100;
            int blockerHeight = this.pageCache.getPageHeight(pageNum) / 100;
            if (!this.drawWithPageBitmap())
            {
                // Asking with the page's own text-only setting reuses a cached blocker when it
                // serves. A text-only blocker requested for a full load returns null and is
                // rebuilt.
                Blocker blocker = this.pageCache.getBlocker(pageNum, bTextOnly);
                if (blocker == null)
                {
                    blocker = makeBlocks(objs, blockerWidth, blockerHeight, bTextOnly);
                    if (!this.bLoadPageCancelled)
                    {
                        this.pageCache.setBlocker(blocker, pageNum, bTextOnly);
                    }
                }
            }
            if (!this.bLoadPageCancelled)
            {
                pdfUpdate(10, pageNum);
            }
        }
    }

    /**
     * Decodes every image recorded for the page on the loader thread and gives each image an equal
     * share of the progress bar. It stops after the image during which a cancel was raised, and
     * sends action 9 if any decode was attempted.
     */
    private void loadPageImages(int pageNum)
    {
        Vector imageObjs = this.pageCache.getImageObjs(pageNum);
        int imagesSize = 0;
        int nImages = 0;
        for (Enumeration enumeration = imageObjs.elements(); enumeration.hasMoreElements(); )
        {
            ImageObj imageObj = (ImageObj)enumeration.nextElement();
            imagesSize += imageObj.encImgObj.getEncImgSizeEstimate(imageObj.userBBox.width, imageObj.userBBox.height);
            ++nImages;
        }
        int maxImagesSize = 5000000;
        if (imagesSize > maxImagesSize)
        {
            double maxScale = (double)maxImagesSize / imagesSize;
            for (Enumeration enumeration = imageObjs.elements(); enumeration.hasMoreElements(); )
            {
                ImageObj imageObj = (ImageObj)enumeration.nextElement();
                imageObj.encImgObj.maxScale = maxScale;
            }
        }
        if (nImages > 0)
        {
            //load enc images
            boolean bObserverUpdated = false;
            int prevLoadingPercentage = 0;
            int nImage = 0;
            for (Enumeration enumeration = imageObjs.elements(); enumeration.hasMoreElements(); ++nImage)
            {
                ImageObj imageObj = (ImageObj)enumeration.nextElement();
                // With 4 images the steps are 25, 50, 75 and 100. Each image reports within the
                // range from the previous step to its own.
                int loadingPercentage = ((nImage + 1) * 100) / nImages;
                if (this.pageCache.loadImage(imageObj, this, pageNum, prevLoadingPercentage, loadingPercentage))
                {
                    bObserverUpdated = true;
                }
                pdfUpdate(8, loadingPercentage);
                // The check comes after the progress report, so the image that was just decoded
                // still counts as done.
                if (pdfCancelled())
                {
                    break;
                }
                prevLoadingPercentage = loadingPercentage;
            }
            if (bObserverUpdated)
            {
                pdfUpdate(9, pageNum);
            }
        }
    }

    /**
     * Builds the drawing objects of a page through the output device unless they are already
     * cached. The bTextOnly flag is not used when building them.
     */
    private void loadPageObjs(int pageNum, int hDPI, int vDPI, boolean bTextOnly)
    {
        if (this.pageCache.getObjs(pageNum) != null)
        {
            this.pdfUpdate(7, pageNum);
        }
        else
        {
            // Runs the full page interpretation on this thread. Images met on the way arrive
            // through addToCache, which fills in the page's image list and estimate.
            this.doc.displayPage(this.renderOut, pageNum, hDPI, vDPI, 
                                 0, false, true, false);
            if (!this.bLoadPageCancelled)
            {
                // The cache takes over the collected objects. The output device's reference is
                // cleared right after, so getObjs stops falling back to it.
                this.pageCache.setObjs(this.renderOut.getObjs(), this.renderOut.getObjsSize(), this.renderOut.getPageWidth(), this.renderOut.getPageHeight(), pageNum);
                this.renderOut.setObjs(null);
                this.pdfUpdate(7, pageNum);
            }
            else
            { //cancelled: discard partially loaded objs
                // The partial list is dropped without being recycled or counted. A later request
                // builds the page again from the start.
                this.renderOut.setObjs(null);
            }
        }
    }

    public void loadPdfPage(int pageNum, int hDPI, int vDPI, boolean bTextOnly, boolean bReadMode)
    {
        this.setNewCommand(CMD_LOADPAGE, pageNum, hDPI, vDPI, bTextOnly, bReadMode);
    }

    /**
     * Chooses which objects feed the blocker. Text-only loads use text objects alone. Full loads
     * use text, paths and images when there are fewer than 500 objects, and text and images
     * otherwise.
     */
    private Blocker makeBlocks(Vector objs, int blockerWidth, int blockerHeight, boolean bTextOnly)
    {
        Blocker blocker = new Blocker(this, blockerWidth, blockerHeight);
        if (bTextOnly)
        {
            for (Enumeration enumeration = objs.elements(); enumeration.hasMoreElements(); )
            {
                Object obj = enumeration.nextElement();
                if (obj instanceof TextObj)
                {
                    blocker.addTextObj((TextObj)obj);
                }
            }
            blocker.makeBlocks(this);
        }
        else
        {
            // With 499 objects the paths are included, and with 500 or more they are left out.
            if (objs.size() < 500)
            {
                for (Enumeration enumeration = objs.elements(); enumeration.hasMoreElements(); )
                {
                    Object obj = enumeration.nextElement();
                    if (obj instanceof TextObj)
                    {
                        blocker.addTextObj((TextObj)obj);
                    }
                    else if (obj instanceof PathObj)
                    {
                        blocker.addPath((PathObj)obj);
                    }
                    else if (obj instanceof ImageObj)
                    {
                        blocker.addImage((ImageObj)obj);
                    }
                }
                blocker.makeBlocks(this);
            }
            else
            {
                for (Enumeration enumeration = objs.elements(); enumeration.hasMoreElements(); )
                {
                    Object obj = enumeration.nextElement();
                    if (obj instanceof TextObj)
                    {
                        blocker.addTextObj((TextObj)obj);
                    }
                    else if (obj instanceof ImageObj)
                    {
                        blocker.addImage((ImageObj)obj);
                    }
                }
                blocker.makeBlocks(this);
            }
        }
        return blocker;
    }

    public Vector makeCharObjArray(int pageNum)
    {
        Blocker blocker = this.pageCache.getBlocker(pageNum, false);
        return (blocker != null) ? blocker.makeCharObjArray() : null;
    }

    /**
     * Returns 0 when no full blocker is cached, so callers get a width of zero instead of an
     * error.
     */
    public int makeReflowBlocks(int x1, int y1, int x2, int y2, int pageNum)
    {
        Blocker blocker = this.pageCache.getBlocker(pageNum, false);
        int reflowWidth;
        if (blocker != null)
        {
            reflowWidth = blocker.makeReflowBlocks(x1, y1, x2, y2, glyphRenderComps);
        }
        else
        {
            reflowWidth = 0;
        }
        return reflowWidth;
    }

    public Vector makeSearchRects(String searchString, boolean bCaseSensitive, boolean bFullMatch, boolean bRegExpSearch, int pageNum)
    {
        // Search accepts a text-only blocker, unlike the other blocker queries here, which pass
        // false.
        Blocker blocker = this.pageCache.getBlocker(pageNum, true);
        return (blocker != null) ? blocker.makeSearchRects(searchString, bCaseSensitive, bFullMatch, bRegExpSearch) : null;
    }

    /**
     * Makes room before an image is cached. For the focus page it frees everything it can down to
     * a limit of 0 and always reports true. For other pages it targets the budget minus
     * reservedSize minus 500000: for example, 8,000,000 - 1,000,000 - 500,000 = 6,500,000. It
     * returns false if the cache is still above that.
     */
    boolean optimizeCache(int reservedSize)
    {
        boolean bSizeOK = true;
        if (loadingPageNum == focusPageNum)
        { 
            //make space to cache image
            this.pageCache.optimizeCache(focusPageNum, 0);
        }
        else
        {
            //don't aggressively clear memory to load image for non-focus page
            this.pageCache.optimizeCache(focusPageNum, pageCacheSize - reservedSize - 500000);
            if (this.pageCache.getTotalSize() > pageCacheSize - reservedSize - 500000)
            {
                bSizeOK = false;
            }
        }
        return bSizeOK;
    }

    @Override
    public boolean pdfCancelled()
    {
        return this.bLoadPageCancelled;
    }

    /**
     * Progress from pages loaded ahead in the background is kept from the parent observer. Only
     * reports made while the focus page is loading are passed on.
     */
    @Override
    public void pdfUpdate(int action, int actionData)
    {
        if (this.loadingPageNum == this.focusPageNum)
        {
            this.parentPdfObserver.pdfUpdate(action, actionData);
        }
    }

    public void recycleObjs()
    {
        if (this.pageCache != null) this.pageCache.clearPages();
    }

    public void setFontObjHashtable(Hashtable<Integer, Object> fontObjHashtable)
    {
        this.fontObjHashtable = fontObjHashtable;
    }

    /**
     * Called from the UI side. It first raises the cancel flag when the running load cannot serve
     * the new request, then publishes the request and wakes the loader thread. The focus page
     * changes at once, even before the loader takes up the command.
     */
    public void setNewCommand(int command, int pageNum, int hDPI, int vDPI, boolean bTextOnly, boolean bReadMode)
    {
        if (command == CMD_LOADPAGE)
        {
            // Any other page cancels the current page load. The loader then moves to the new page
            // once its current step returns.
            if (pageNum != this.loadingPageNum)
            {
                this.bLoadPageCancelled = true;
            }
            else if (bReadMode && this.loadingPageState == LOADING_IMAGES)
            {
                // Switching to read mode on the same page cancels an image pass that is still
                // running, so the blocks can be built sooner.
                this.bLoadPageCancelled = true;
            }
            else if (bTextOnly != this.pageLoadInfo.bTextOnly)
            {
                // A change between text-only and full loading cancels the running load, because
                // its blocker and images no longer match the request.
                this.bLoadPageCancelled = true;
            }
        }
        else if (command == CMD_SETMODE)
        {
            // A mode change cancels only an image pass on the page being loaded, and only when
            // read mode is being turned on.
            if (pageNum == this.loadingPageNum && bReadMode && this.loadingPageState == LOADING_IMAGES)
            {
                this.bLoadPageCancelled = true;
            }
        }
        else if (command == CMD_STOP)
        {
            this.bLoadPageCancelled = true;
        }
        // For CMD_STOP this sets the focus page to 0.
        this.focusPageNum = pageNum;
        // All fields are written under the PageLoadInfo monitor, and notify wakes the loader
        // thread if it is waiting in wait(). A command that is not taken up yet is simply
        // overwritten by the newer one.
        synchronized (this.pageLoadInfo)
        {
            this.pageLoadInfo.bNewCommand = true;
            this.pageLoadInfo.command = command;
            this.pageLoadInfo.pageNum = pageNum;
            this.pageLoadInfo.hDPI = hDPI;
            this.pageLoadInfo.vDPI = vDPI;
            this.pageLoadInfo.bTextOnly = bTextOnly;
            this.pageLoadInfo.bReadMode = bReadMode;
            this.pageLoadInfo.notify();
        }
    }

    public void setPdfReadMode(int pageNum, int hDPI, int vDPI, boolean bTextOnly, boolean bReadMode)
    {
        this.setNewCommand(CMD_SETMODE, pageNum, hDPI, vDPI, bTextOnly, bReadMode);
    }

    public boolean showPageProgress()
    {
        return (this.bShowPageProgress && this.loadingPageNum == this.focusPageNum);
    }

    /**
     * Creates the command mailbox and the loader thread. The thread waits for a command, then
     * loads the requested page and up to ten following pages while the budget allows. It returns
     * to waiting when the range ends or a newer command arrives.
     */
    private void startLoaderThread()
    {
        this.pageLoadInfo = new PageLoadInfo();
        loaderThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    int prevPageNum = 0;
                    while (true)
                    {
                        int pageNum, hDPI, vDPI;
                        boolean bTextOnly, bReadMode;
                        synchronized (pageLoadInfo)
                        {
                            // The loop guards against waking without a command. The monitor is
                            // held only while reading, so setNewCommand can post a new command
                            // while a page is loading.
                            while (!pageLoadInfo.bNewCommand)
                            {
                                pageLoadInfo.wait();
                            }
                            // bNewCommand is left set. The thread ends here and stop() can finish
                            // its join.
                            if (pageLoadInfo.command == CMD_STOP)
                            {
                                break;
                            }
                            pageLoadInfo.bNewCommand = false;
                            pageNum = pageLoadInfo.pageNum;
                            hDPI = pageLoadInfo.hDPI;
                            vDPI = pageLoadInfo.vDPI;
                            bTextOnly = pageLoadInfo.bTextOnly;
                            bReadMode = pageLoadInfo.bReadMode;
                        }
                        //Clear prev page since new page got requested before prev page has been finished;
                        //a page past the end was the last document's
                        if (prevPageNum != 0 && prevPageNum != pageNum && prevPageNum <= numPages)
                        {
                            // When there is no budget, the previous page is cleared completely.
                            // Otherwise only its blocker and bitmap are dropped, and its objects
                            // and images stay available for eviction later.
                            if (pageCacheSize == 0)
                                pageCache.clearPage(prevPageNum);
                            else
                            {
                                pageCache.clearBlocker(prevPageNum);
                                pageCache.clearPageBitmapObj(prevPageNum);
                            }
                        }                     
                        //Load PDF Objs in the background
                        int endPageNum = (pageCacheSize > 0) ? Math.min(pageNum + 10, numPages) : pageNum;
                        // Walks from the requested page to endPageNum, which is the requested page
                        // plus 10, capped at numPages, when a budget exists, and only the
                        // requested page otherwise. For example, page 5 of 12 walks pages 5 to 12.
                        int curPageNum = pageNum;
                        try
                        {
                            //stop if newer request to load page arrived
                            while (curPageNum <= endPageNum && !pageLoadInfo.bNewCommand)
                            {
                                // Read outside the lock. A newer command ends the walk after the
                                // current page.
                                loadingPageState = LOADING_IDLE;
                                loadingPageNum = curPageNum;
                                boolean bLoadObjs = false;
                                if (!pageCache.getPageError(curPageNum))
                                {
                                    // Reset for each page, so a cancel raised for an earlier page
                                    // does not stop this one.
                                    bLoadPageCancelled = false;
                                    // The focus page is always loaded. The next page needs more
                                    // than 100000 free bytes, and any other page needs more than
                                    // 500000.
                                    int freeMem = pageCacheSize - pageCache.getTotalSize();
                                    if (curPageNum == focusPageNum)
                                    { //focus page
                                        bLoadObjs = true;
                                    }
                                    else if (curPageNum == focusPageNum + 1)
                                    { //next page
                                        if (freeMem > 100000)
                                        {
                                            bLoadObjs = true;
                                        }
                                    }
                                    else
                                    { //other pages
                                        if (freeMem > 500000)
                                        {
                                            bLoadObjs = true;
                                        }
                                    }
                                    // First tries to get down to the budget minus 200000. The
                                    // focus page is loaded even if that fails; other pages are
                                    // skipped.
                                    if (bLoadObjs)
                                    {
                                        //clear image caches to make space if necessary to render objs
                                        if (pageCache.optimizeCache(focusPageNum, pageCacheSize - 200000))
                                        {
                                            loadingPageState = LOADING_OBJS;
                                            loadPageObjs(curPageNum, hDPI, vDPI, bTextOnly);
                                            loadingPageState = LOADING_IDLE;
                                        }
                                        else if (curPageNum == focusPageNum)
                                        {
                                            //clear caches if necessary to render focus page
                                            loadingPageState = LOADING_OBJS;
                                            loadPageObjs(curPageNum, hDPI, vDPI, bTextOnly);
                                            loadingPageState = LOADING_IDLE;
                                        }
                                        //Check if certain modes have changed
                                        synchronized (pageLoadInfo)
                                        {
                                            // A pending CMD_SETMODE is taken up here without
                                            // starting over, so only bReadMode changes for the
                                            // rest of this page. Other commands stay pending and
                                            // end the walk.
                                            if (pageLoadInfo.bNewCommand && pageLoadInfo.command == CMD_SETMODE)
                                            {
                                                pageLoadInfo.bNewCommand = false;
                                                bReadMode = pageLoadInfo.bReadMode;
                                            }
                                        }
                                        // In read mode the focus page's blocks are built before
                                        // its images, so reflow can start sooner.
                                        if (bReadMode && !bLoadPageCancelled && curPageNum == focusPageNum)
                                        {
                                            // The result is ignored. The goal is only to leave
                                            // room for the blocker.
                                            pageCache.optimizeCache(focusPageNum, pageCacheSize - 300000); //reserve space for blocks
                                            loadingPageState = LOADING_BLOCKS;
                                            loadPageBlocks(curPageNum, bTextOnly);
                                            loadingPageState = LOADING_IDLE;
                                        }                                           
                                        //load images of the page if memory allows
                                        if (!bLoadPageCancelled && !bTextOnly)
                                        {
                                            // bLoadObjs is reused here to mean the images may be
                                            // loaded. The same page thresholds as above apply,
                                            // after the bytes still expected for undecoded images
                                            // are subtracted.
                                            bLoadObjs = false;
                                            // Estimated bytes that decoding the remaining images
                                            // could add. For example, an estimate of 900000 with
                                            // 300000 decoded gives 600000.
                                            int remainingImagesSizePotential = pageCache.getEncImagesSizeEstimate(curPageNum) - pageCache.getEncImagesSize(curPageNum);
                                            freeMem = pageCacheSize - pageCache.getTotalSize();
                                            if (curPageNum == focusPageNum)
                                            { //focus page
                                                bLoadObjs = true;
                                            }
                                            else if (curPageNum == focusPageNum + 1)
                                            { //next page
                                                // The next page can also qualify if eviction frees
                                                // enough room. That leaves space for its images plus
                                                // a margin of 200000.
                                                if (freeMem - remainingImagesSizePotential > 100000)
                                                {
                                                    bLoadObjs = true;
                                                }
                                                else if (pageCache.optimizeCache(focusPageNum, pageCacheSize - remainingImagesSizePotential - 200000))
                                                {
                                                    bLoadObjs = true;
                                                }
                                            }
                                            else
                                            { //other pages
                                                if (freeMem - remainingImagesSizePotential > 500000)
                                                {
                                                    bLoadObjs = true;
                                                }
                                            }
                                            // Images load if eviction can make room for the
                                            // remaining estimate. The focus page loads them in any
                                            // case.
                                            if (bLoadObjs)
                                            {
                                                //clear image caches to make space if necessary to load images
                                                if (pageCache.optimizeCache(focusPageNum, pageCacheSize - remainingImagesSizePotential) ||
                                                    //clear caches to make space if necessary to load images of current page
                                                    curPageNum == focusPageNum)
                                                {
                                                    loadingPageState = LOADING_IMAGES;
                                                    loadPageImages(curPageNum);
                                                    loadingPageState = LOADING_IDLE;
                                                }
                                            }
                                        }
                                        // Outside read mode the blocks are built after the images.
                                        // The page can then be drawn before selection and search
                                        // become available.
                                        if (!bReadMode && !bLoadPageCancelled && curPageNum == focusPageNum)
                                        {
                                            pageCache.optimizeCache(focusPageNum, pageCacheSize - 300000); //reserve space
                                            loadingPageState = LOADING_BLOCKS;
                                            loadPageBlocks(curPageNum, bTextOnly);
                                            loadingPageState = LOADING_IDLE;
                                        }
                                        if (!bLoadPageCancelled && curPageNum == focusPageNum)
                                        {
                                            // Sent only for the focus page and only if no cancel
                                            // came during any pass.
                                            pdfUpdate(15, curPageNum);
                                        }
                                    }
                                }
                                else if (curPageNum == focusPageNum)
                                {
                                    // A page that failed earlier is not loaded again. Only the
                                    // focus page reports the error.
                                    pdfUpdate(5, 0);
                                }
                                // Reset before the next page, so pdfUpdate and getObjs do not
                                // match this page anymore.
                                loadingPageNum = 0;
                                // Compacts once after the last page of the walk has been handled,
                                // unless a newer command is waiting.
                                if (++curPageNum > endPageNum && !pageLoadInfo.bNewCommand)
                                {
                                    pageCache.compactCaches();
                                }
                            }
                        }
                        catch (OutOfMemoryError oome)
                        {
                            // Any failure marks the page that was being loaded as broken and drops
                            // its objects. The next command then continues normally, and that page
                            // is skipped from then on.
                            pdfUpdate(14, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        }
                        catch (Exception e)
                        {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        }
                        catch (Error t)
                        {
                            pdfUpdate(5, 0);
                            pageCache.setPageError(curPageNum);
                            loadingPageNum = 0;
                        }
                        // Remembered so that the next different request can release this page's
                        // blocker and bitmap, or the whole page when there is no budget.
                        prevPageNum = pageNum;
                    }
                }
                catch (Exception e)
                {
                    //loader thread ends
                }
            }
        };
        // Maximum priority is set so that page loading keeps up with display requests.
        loaderThread.setPriority(Thread.MAX_PRIORITY);
        loaderThread.start();
    }

    /**
     * Synchronized with loadFile and loadMem. It posts CMD_STOP, raises the cancel flag, and waits
     * until the thread has ended. A second call does nothing because loaderThread is then null.
     */
    public synchronized void stop()
    {
        if (loaderThread != null)
        {
            this.setNewCommand(CMD_STOP, 0, 0, 0, false, false);
            try
            {
                loaderThread.join();
            }
            catch (InterruptedException ie)
            {
            }
            loaderThread = null;
        }
    }

    /**
     * Single-slot mailbox from setNewCommand to the loader thread, guarded by its own monitor.
     * bNewCommand shows that a command is waiting, and a newer command replaces an older one
     * before it is taken.
     */
    private class PageLoadInfo
    {
        boolean bNewCommand;
        int command;
        int pageNum;
        int hDPI;
        int vDPI;
        boolean bTextOnly;
        boolean bReadMode;

        PageLoadInfo()
        {
            this.bNewCommand = false;
        }
    }
}
