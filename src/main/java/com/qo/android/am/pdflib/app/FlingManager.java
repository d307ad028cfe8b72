/*
 * Animates scrolling of a RenderView by driving an android Scroller from a Runnable that reposts
 * itself. Either start method stops any running animation, resets the scroller origin to 0,0 and
 * posts the runnable. Each run reads the scroller position, moves the view by the change since the
 * last frame and posts itself again. When the animation ends, the view is asked to sync its
 * visible page; after stop is called, run does nothing.
 */
package com.qo.android.am.pdflib.app;

import android.widget.Scroller;

// This class allows flinging and scrolling of the view.
public class FlingManager implements Runnable {
    
    private RenderView rv;
    private Scroller scroller;
    private int lastX;
    private int lastY;
    private boolean aborted;
    private boolean fling;
    
    public FlingManager(RenderView rv) {
        this.rv = rv;
        scroller = new Scroller(this.rv.getContext());
    }
    
    public void run() {
        if (!aborted) {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                // In a fling, a frame with no movement ends the animation early instead of waiting
                // for the scroller to report completion.
                if (fling && (x == this.lastX) && (y == this.lastY)) {
                    stop();
                    rv.syncVisiblePage();
                } else {
                    // The deltas are negated, so moving the scroller from 0 to 12 calls
                    // scrollDelta(-12, ...).
                    rv.scrollDelta(this.lastX - x, this.lastY - y);
                    this.lastX = x;
                    this.lastY = y;
                    rv.post(this);
                }
            } else {
                rv.syncVisiblePage();
            }
        }
    }
    
    public void start(int xVelocity, int yVelocity, boolean fl) {
        stop();
        this.lastX = this.lastY = 0;
        aborted = false;
        fling = fl;
        scroller.fling(this.lastX, this.lastY, xVelocity, yVelocity, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        rv.post(this);
    }
    
    public void start(int xDirection, int yDirection, int duration) {
        stop();
        this.lastY = this.lastX = 0;
        aborted = false;
        fling = false;
        scroller.startScroll(this.lastX, this.lastY, xDirection, yDirection, duration);
        rv.post(this);
    }
    
    public void stop() {
        aborted = true;
        rv.removeCallbacks(this);
        scroller.abortAnimation();
    }
}
