/*
 * Finds text in the document for the find bar. A search starts on the shown page and goes from
 * hit to hit, then on from page to page in its direction, wrapping at the ends. A page whose text
 * blocks are not loaded yet is loaded for the search, and PDFHandler carries the search on when it
 * is finished (code 15). After one full round of pages without a hit the search stops.
 */
package com.qo.android.am.pdflib.app;

import android.view.Gravity;
import android.widget.Toast;

import com.qo.android.am.pdflib.blocker.PageRect;
import com.qo.android.base.ResourceHelper;

import java.util.Vector;

public class FindManager {
    private static final int DIR_NEXT = 1;
    private static final int DIR_PREV = 2;

    private final RenderView rv;
    private boolean findMode;
    private String curText;
    private int findDir;
    /** The page searched last; hitRects are its hits. */
    private int curPageNum;
    private Vector hitRects;
    private int hitIndex = -1;
    /** Pages searched without a hit since the last hit. */
    private int pagesWithoutHit;

    public FindManager(RenderView rv) {
        this.rv = rv;
    }

    public void findNext(String text) {
        find(text, DIR_NEXT);
    }

    public void findPrev(String text) {
        find(text, DIR_PREV);
    }

    private void find(String text, int dir) {
        if (text == null || text.length() == 0) {
            return;
        }
        RenderState rs = rv.getRenderState();
        if (!findMode || !text.equals(curText)) {
            // a new search: from before the shown page's first hit (after its last going back)
            findMode = true;
            curText = text;
            curPageNum = rv.getPageNum();
            hitRects = rs.pdfRender.makeSearchRects(text, false, false, false, curPageNum);
            hitIndex = (dir == DIR_NEXT) ? -1 : getNumHits();
            pagesWithoutHit = (getNumHits() == 0) ? 1 : 0;
        }
        findDir = dir;
        int next = hitIndex + ((dir == DIR_NEXT) ? 1 : -1);
        if (next >= 0 && next < getNumHits()) {
            hitIndex = next;
            rv.ensureVisible(getHitRect(hitIndex), true);
            return;
        }
        int numPages = rv.getNumPages();
        int page = curPageNum;
        while (pagesWithoutHit < numPages) {
            page = (dir == DIR_NEXT) ? page % numPages + 1 : (page + numPages - 2) % numPages + 1;
            Vector hits = rs.pdfRender.makeSearchRects(text, false, false, false, page);
            if (hits == null) {
                // no text blocks yet: load the page, and code 15 calls again
                hitRects = null;
                rv.gotoPage(page, null, false, true);
                return;
            }
            curPageNum = page;
            if (hits.size() > 0) {
                hitRects = hits;
                hitIndex = (dir == DIR_NEXT) ? 0 : hits.size() - 1;
                pagesWithoutHit = 0;
                if (page != rv.getPageNum()) {
                    rv.gotoPage(page, null, false, true);
                }
                rv.ensureVisible(getHitRect(hitIndex), true);
                return;
            }
            hitRects = null;
            pagesWithoutHit++;
        }
        // a full round without a hit
        stop();
        if (rs.pdfRender.isTextOnly(rv.getPageNum())) {
            rv.gotoPage(rv.getPageNum(), null, false, false);
        }
        Toast toast = Toast.makeText(rv.getContext(), ResourceHelper.getStringId("cer_find_not_found"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** Searches the current hit's page again, as after a new layout. */
    public void calcHitRects(String text) {
        hitRects = rv.getRenderState().pdfRender.makeSearchRects(text, false, false, false, curPageNum);
        if (hitIndex >= getNumHits()) {
            hitIndex = getNumHits() - 1;
        }
    }

    public PageRect getHitRect(int i) {
        return (i >= 0 && i < getNumHits()) ? (PageRect) hitRects.elementAt(i) : null;
    }

    /** The hits on the shown page. */
    public int getNumHits() {
        return (hitRects == null || curPageNum != rv.getPageNum()) ? 0 : hitRects.size();
    }

    public int getHitIndex() {
        return hitIndex;
    }

    public boolean inFindMode() {
        return findMode;
    }

    public int getCurPageNum() {
        return curPageNum;
    }

    public String getCurText() {
        return curText;
    }

    /** 1 next, 2 previous, 0 none. */
    public int getFindDir() {
        return findDir;
    }

    public void stop() {
        findMode = false;
        curText = null;
        findDir = 0;
        hitRects = null;
        hitIndex = -1;
    }
}
