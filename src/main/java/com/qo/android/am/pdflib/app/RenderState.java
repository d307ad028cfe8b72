package com.qo.android.am.pdflib.app;

import android.net.Uri;

import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.render.RenderContext;
import com.qo.android.am.pdflib.render.RgxFontDict;
import com.qo.android.am.pdflib.render.XYPoint;

import java.io.File;

/**
 * <code>RenderState</code> is a container for the state of the current
 * rendering activity. Multiple boolean flags are tracked as part of the state.
 * Several of the window specifications are also tracked.
 */
public class RenderState {
    /** The maximum page cache size. */
    private static final int MAXPAGECACHESIZE = 3000000;
    /** Page cache size; reset to 0 by the constructor. */
    public int pageCacheSize = MAXPAGECACHESIZE;
    /** Document load state flags. */
    public boolean docLoaded, docPending, docError;
    public String docTitle;
    public boolean pageNoRead;
    /** Page is blank. */
    public boolean pageBlank;
    public boolean pageBlocked;
    /** PDF read error. */
    public boolean pageError;
    public boolean pageOptimized;
    /** Page has completely rendered. */
    public boolean pageFinished;
    /** Last rendered page number. */
    public int pageNum;
    /** The renderer for the loaded document. */
    public CpdfRender pdfRender;
    /** Absolute path to PDF document if any. */
    public String pathName;
    /** The PDF handler. */
    public PDFHandler ph;
    /** Zoom level for page (0: fit page). */
    public int zoomLevel;
    
    public int readingLevel;
    public boolean readMode;
    /** Screen scroll offset from top of page (read mode). */
    public XYPoint scroll;
    /** Amount to rotate the document for viewing. */
    public int rotation;
    /** The allowed zoom levels for view */
    public int[] zoomLevels;
    /** The allowed zoom levels for reading */
    public int[] readingLevels;
    /** The URI we used to load the document. */
    public Uri uri;
    /** The temp file if any. */
    public File tempFile;
    /** The font dictionary. */
    public RgxFontDict rgxFontDict;
    /** The context from the library */
    public RenderContext rc;

    public XYPoint readingOffsetPt;    	
    /** The path to a save file if any. */
    public String savedPathName;
    
    public boolean vertScroll = false;
    public boolean horzScroll = false;
    public boolean continuousMode;
    
    /** Document password. */
    public String password;


 	public RenderState(boolean initContinuousMode) {
 		continuousMode = initContinuousMode;
        pageCacheSize = 0;
        zoomLevel = 0;	// fit page
                        
        this.readingLevel = 9000;
        this.readMode = false;
        this.scroll = new XYPoint();
        this.rotation = 0;
        this.readingLevels = new int[] {
                5000,  6600,  7500,  9000,  10000,  12500,  15000        
        };
        this.zoomLevels = new int[] {
                0, 2500, 3300, 4000, 5000, 6600, 7500, 9000, 10000, 12500,
                15000, 20000, 30000
        };
        this.zoomLevels = new int[] {
                0, 2500, 3300, 4000, 5000, 6600, 7500, 9000, 10000, 12500,
                15000
        };
        this.rgxFontDict = new RgxFontDict();		
    }

    /**
     * Returns the saved number of pages for this document
     * 
     * @return the number of pages
     */

    public int getNumPages() {
        return (pdfRender == null) ? 0 : pdfRender.getCachedNumPages();
    }

}
