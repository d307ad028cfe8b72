/*
 * Relays render-engine progress callbacks onto the handler's thread and updates the RenderScreen
 * UI from them. pdfUpdate wraps each callback's two ints into a message. handleMessage treats arg1
 * as an event code and arg2 as its value, which is a page number, a percentage or a string
 * resource id depending on the code. State is shared through RenderState: code 3 builds the
 * RenderContext and sets docLoaded, and later page codes then drive redraws, link calculation and
 * find continuation. close drops queued messages and clears the view and state references.
 */
package com.qo.android.am.pdflib.app;

import android.os.Handler;
import android.os.Message;

import com.qo.android.am.pdflib.render.PDFObserver;
import com.qo.android.am.pdflib.render.RenderContext;
import com.qo.android.am.pdflib.render.XYPoint;
import com.qo.android.base.ResourceHelper;

import java.util.Vector;

public class PDFHandler extends Handler implements PDFObserver {
    private static final int PAGE_LOADING_PERCENTAGE = 75;
    private static final int MSG_WHAT = 1;
    private RenderView rv;
    private RenderState rs;
    
    public PDFHandler(RenderView rv, RenderState rs) {
        this.rv = rv;
        this.rs = rs;
    }
    
    public void close() {
        // Queued messages are removed first so that already-posted updates do not run against the
        // cleared fields.
        removeMessages(MSG_WHAT);
        this.rs = null;
        this.rv = null;
    }
    
    public void handleMessage(Message msg) {
        // A message that pdfUpdate queued while close ran is dropped.
        if (rv == null) {
            return;
        }
        int action = msg.arg1;
        int actionData = msg.arg2;
        
        // The cast requires the view's context to be a RenderScreen.
        RenderScreen screen = (RenderScreen)rv.getContext();
        boolean allowIndeterminate = screen.isIndeterminateProgressEnabled();
        // Page-specific messages are only handled for the current page.
        if (((action == 10) || (action == 15) || (action == 7) || (action == 9) || (action == 12)) && (actionData != this.rs.pageNum)) {
            return;
        }
        
        try {
            if (action == 1) {
                this.rs.docError = true;
                screen.setProgressBarVisibility(false);
                if (allowIndeterminate) {
                    screen.setProgressBarIndeterminateVisibility(false);
                }
                // Here arg2 is passed on as the dialog's message id, while the other branches look
                // up their string ids by name.
                Utils.showAlertDlg(rv.getContext(), actionData, true);
                rv.invalidate();
            } else if (action == 4) {
                Utils.showPasswordDlg(rv.getContext(), rv);
            } else if (action == 5) {
                this.rs.pageError = true;
                screen.setProgressBarVisibility(false);
                if (allowIndeterminate) {
                    screen.setProgressBarIndeterminateVisibility(false);
                }
                Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("cer_err_loading_page"), false);
                rv.invalidate();
            } else if (action == 14) {
                this.rs.pageError = true;
                screen.setProgressBarVisibility(false);
                if (allowIndeterminate) {
                    screen.setProgressBarIndeterminateVisibility(false);
                }
                Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("cer_err_out_of_memory"), false);
                rv.invalidate();
            } else if (action == 2) {
                if ((actionData == 0) && (allowIndeterminate)) {
                    screen.setProgressBarIndeterminateVisibility(true);
                }
            } else if (action == 6) {
                // The value is scaled by 100, so 75 becomes 7500 out of the window progress
                // maximum of 10000.
                screen.setProgress(actionData * 100);
                // A partial page is redrawn only in normal view with no find in progress and no
                // render already running, so this does not start a second render.
                if (!this.rs.readMode && !rv.getFindManager().inFindMode() && !this.rs.rc.isRendering()) {
                    this.rs.rc.reset(false);
                    this.rs.rc.drawPages(null, this.rs.scroll, null);
                }
            } else if (action == 7) {
                // Nothing to do.
            } else if (action == 9) {
                // Remember that the page was optimized, so it is fully redrawn
                // once its objects are finished.
                this.rs.pageOptimized = true;
            } else if (action == 3) {
                // The saved viewing state is looked up before the RenderContext is built because
                // the saved rotation is passed to its constructor.
                RecentDocuments.RecentDocumentInfo rdi = null;
                if (RecentDocuments.isSupported(rv.getContext())) {
                    rdi = RecentDocuments.find(rv.getContext(), this.rs.pathName);
                    if (rdi != null) {
                        if (rdi.pageNum > this.rs.getNumPages()) {
                            rdi = null; // Saved page no longer exists.
                        } else {
                            this.rs.rotation = rdi.rotation;
                        }
                    }
                }
                
                this.rs.rc = new RenderContext(this, this.rs.pdfRender, rv.getWidth(), rv.getHeight(), rv.getScrollbarWH(), this.rs.rotation, this.rs.continuousMode);
                this.rs.docLoaded = true;
                
                // Point starting page.
                XYPoint scrollPt = null;
                // Without a usable saved entry, the document opens at page 1 with the zoom reset.
                int scrollPageNum = 1;
                boolean resetZoom = true;
                if (rdi != null) {
                    scrollPageNum = rdi.pageNum;
                    // Read mode keeps the saved level and offset in RenderState, and they are
                    // applied later when code 10 arrives.
                    if (rdi.readMode) {
                        this.rs.readMode = true;
                        this.rs.readingLevel = rdi.viewLevel;
                        this.rs.readingOffsetPt = new XYPoint(rdi.xScroll, rdi.yScroll);
                    } else {
                        this.rs.readMode = false;
                        if (rdi.viewLevel == 1) {
                            // A saved level of 1 is recomputed as fit-width against the new
                            // context, which is why rc is created first.
                            this.rs.zoomLevel = this.rs.rc.calcFitWidthZoomLevel();
                        } else {
                            this.rs.zoomLevel = rdi.viewLevel;
                        }
                        scrollPt = new XYPoint(rdi.xScroll, rdi.yScroll);
                        resetZoom = false;
                    }
                }
                
                rv.gotoPage(scrollPageNum, scrollPt, resetZoom, false);
            } else if (this.rs.docLoaded) {
                if (action == 10) {
                    this.rs.pageBlocked = true;
                    if (this.rs.readMode) {
                        rv.calcView(true, this.rs.readingLevel, this.rs.readingOffsetPt, null);
                        // The saved offset is cleared after one use so that later page codes do
                        // not move the view back to it.
                        this.rs.readingOffsetPt = null;
                        this.rs.rc.reset(true);
                        this.rs.rc.drawPages(null, this.rs.scroll, rv.getPageMsg());
                    } else {
                        rv.calcLinks();
                    }
                } else if (action == 15) {
                    screen.setProgress(10000);
                    if (allowIndeterminate) {
                        screen.setProgressBarIndeterminateVisibility(false);
                    }
                    this.rs.pageBlank = this.rs.pdfRender.isBlankPage(this.rs.pageNum);
                    this.rs.pageFinished = true;
                    Vector curObjs = this.rs.pdfRender.getObjs(this.rs.pageNum);
                    int newNumObjs = (curObjs == null) ? 0 : curObjs.size();
                    // A blank page, or one flagged by code 9, forces a full reset. Otherwise the
                    // page is redrawn only if its object count grew, for example 55 now against 40
                    // last drawn.
                    boolean redraw = this.rs.pageBlank || this.rs.pageOptimized;
                    if (redraw || (newNumObjs > this.rs.rc.getLastNumObjs())) {
                        this.rs.rc.reset(redraw);
                        this.rs.rc.drawPages(null, this.rs.scroll, rv.getPageMsg());
                    }
                    // Continue a pending search that is on another page.
                    FindManager fm = rv.getFindManager();
                    if (fm.inFindMode()) {
                        int curFindPage = fm.getCurPageNum();
                        if (curFindPage != this.rs.pageNum) {
                            String findText = fm.getCurText();
                            if (findText != null) {
                                // Direction 1 continues forward and 2 backward, and any other
                                // value leaves the search where it is.
                                if (fm.getFindDir() == 1) {
                                    fm.findNext(findText);
                                } else if (fm.getFindDir() == 2) {
                                    fm.findPrev(findText);
                                }
                            }
                        }
                    }
                } else if (action == 12) {
                    rv.invalidate();
                }
            } // else is doc loading.
        } catch (OutOfMemoryError e) {
            // Received out of memory problem, mark the doc as failed and show error.
            this.rs.docError = true;
            screen.setProgress(10000);
            Utils.showAlertDlg(rv.getContext(), ResourceHelper.getStringId("cer_err_out_of_memory"), false);
            rv.invalidate(); 
        }
    }
    
    /**
     * This always returns false, so the engine is not asked to cancel through this observer.
     */
    public boolean pdfCancelled() {
        return false;
    }
    
    public void pdfUpdate(int action, int actionData) {
        // rv is null after close, so later callbacks are dropped instead of queued.
        if (rv != null) {
            Message msg = new Message();
            msg.what = MSG_WHAT;
            msg.arg1 = action;
            msg.arg2 = actionData;
            // sendMessage queues the message on this handler's looper thread, so the UI work in
            // handleMessage runs there rather than on the caller's thread.
            sendMessage(msg);
        }
    }
}
