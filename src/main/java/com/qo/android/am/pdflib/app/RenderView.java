/*
 * Shows a PDF document one page at a time. It turns touch, pinch, trackball, key and accelerometer
 * input into scrolling, zooming, link selection, text selection and search highlighting. All view
 * state lives in the shared RenderState rs, whose RenderContext rc lays out pages and whose
 * pdfRender loads and queries them. calcView is the hub: it sets the view level, has rc recompute
 * the layout, restores an anchor, picks scrollbars and clamps the scroll through validate.
 * gotoPage resets per-page state, runs calcView and asks pdfRender to load the page. initView must
 * run before the first draw, and setToolbar before any calcView, because both rs and toolbar are
 * dereferenced without null checks.
 */
package com.qo.android.am.pdflib.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qo.android.am.pdflib.blocker.PageRect;
import com.qo.android.am.pdflib.pdf.BadCatalogException;
import com.qo.android.am.pdflib.pdf.CpdfRender;
import com.qo.android.am.pdflib.pdf.DamagedException;
import com.qo.android.am.pdflib.pdf.EncryptedException;
import com.qo.android.am.pdflib.pdf.OpenFileException;
import com.qo.android.am.pdflib.render.RenderContext;
import com.qo.android.am.pdflib.render.XYPoint;
import com.qo.android.am.pdflib.render.XYRect;
import com.qo.android.base.ResourceHelper;
import com.qo.android.dialogs.menu.ExtMenuItemAction;
import com.qo.android.multitouch.QOMultitouchGestureDetector;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Draws the current layout in onDraw, layering search hits, the active link and the text selection
 * over the pages through the page matrix. It also serves as its own GestureDetector listener and
 * accelerometer listener, so gestures and tilt both drive rs.scroll directly.
 */
public class RenderView extends View implements GestureDetector.OnGestureListener, SensorListener
{
    /**
     * Hides the page-number label on any message; updatePageToast removes pending messages and
     * posts message 1 with a 3000 ms delay, so the label disappears three seconds after the last
     * page update.
     */
    private class PageNumControlHandler extends Handler
    {
        @Override
        public void handleMessage(final Message m)
        {
            if (RenderView.this.pageNumCtrl != null)
            {
                RenderView.this.pageNumCtrl.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Maps a continuous pinch onto the discrete zoom or reading levels. On the first move of a
     * pinch it records the starting level, turning the 0 (whole page) and 1 (fit width) zoom
     * markers into real percentages so there is a number to multiply. Every later move scales that
     * recorded start, not the current level, by scaleFactor.
     */
    private final class MultitouchZoomListener implements QOMultitouchGestureDetector.OnMultitouchGestureListener
    {
        public boolean onZoom(final MotionEvent e1, final MotionEvent e2, final float scaleFactor)
        {
            if (e1.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (RenderView.this.multitouchOrigLevel == -1)
                {
                    if (RenderView.this.rs.readMode)
                    {
                        RenderView.this.multitouchOrigLevel = RenderView.this.rs.readingLevel;
                    }
                    else
                    {
                        if (RenderView.this.rs.zoomLevel == 0)
                        {
                            RenderView.this.multitouchOrigLevel = RenderView.this.rs.rc.calcWholePageZoomLevel();
                        }
                        else if (RenderView.this.rs.zoomLevel == 1)
                        {
                            RenderView.this.multitouchOrigLevel = RenderView.this.rs.rc.calcFitWidthZoomLevel();
                        }
                        else
                        {
                            RenderView.this.multitouchOrigLevel = RenderView.this.rs.zoomLevel;
                        }
                    }
                }
                
                // For example, a start level of 400 and a scaleFactor of 1.5 give 600, which
                // getMultitouchViewLevel snaps to the nearest available level.
                final int mtViewLevel = RenderView.this.getMultitouchViewLevel(RenderView.this.multitouchOrigLevel, scaleFactor);
                // Relayout happens only when the snapped level actually changes, so small finger
                // movements inside one level cost nothing; the zoom is centered on the middle of
                // the client area.
                if (RenderView.this.rs.readMode && mtViewLevel != RenderView.this.rs.readingLevel
                    || !RenderView.this.rs.readMode && mtViewLevel != RenderView.this.rs.zoomLevel)
                {
                    RenderView.this.calcView(RenderView.this.rs.readMode, mtViewLevel, null, new XYPoint(RenderView.this.getClientWidth() / 2, RenderView.this.getClientHeight() / 2));
                    RenderView.this.invalidate();
                }
            }
            else if (e1.getAction() == MotionEvent.ACTION_UP)
            {
                // Resetting to -1 makes the next pinch capture a fresh starting level instead of
                // reusing this one.
                RenderView.this.multitouchOrigLevel = -1;
                RenderView.this.toolbar.show(true);
            }
            return true;
        }
    }
    
    /**
     * Directions used by getNextVisibleLink: LEFT and UP search toward smaller page x or y, and
     * RIGHT and DOWN toward larger.
     */
    private static final int DIR_DOWN = 4;
    private static final int DIR_LEFT = 1;
    private static final int DIR_RIGHT = 3;
    private static final int DIR_UP = 2;
    private static final int KEYCODE_MAGIC = 247;
    private static final int SENSOR_EXPAND = 60;
    private static final long SENSOR_INTERVAL = 50;
    private static final int SENSOR_SPEED = 500;
    private static final float SENSOR_THRESHLD = 1.2f;
    /**
     * Selection modes. TOUCH_SELECTING follows a finger drag. TRACKBALL_POSITIONING moves a cursor
     * without selecting, and TRACKBALL_SELECTING extends the selection from a fixed anchor.
     * startSelectText enters positioning, a trackball press starts selecting, a second press or a
     * touch release finishes, and any touch-down during a trackball mode switches to touch
     * selecting.
     */
    private static final int STM_NONE = 0;
    private static final int STM_TOUCH_SELECTING = 1;
    private static final int STM_TRACKBALL_POSITIONING = 2;
    private static final int STM_TRACKBALL_SELECTING = 3;
    /**
     * When true the active link is drawn filled as well as outlined; it is set on press and
     * cleared on release or on any other link change.
     */
    private boolean activeLinkPressed;
    private Findbar findbar;
    private FindManager findManager;
    private FlingManager flingManager = new FlingManager(this);
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Wall-clock time until which scrollDelta discards deltas and stops any fling; it is set to
     * one second after a page turn.
     */
    private long ignoreScrollUntilTime;
    /**
     * Last time scrollDelta actually moved vertically; a page turn at the edge needs more than
     * 1000 ms since then.
     */
    private long lastYScrollTime;
    /**
     * One PageRect per link on the current page, in page coordinates. It stays null until
     * calcLinks runs while rs.pageBlocked is true, and gotoPage sets it back to null.
     */
    private Vector linkRects;
    
    /**
     * Level at which the current pinch started, or -1 when no pinch is in progress.
     */
    private int multitouchOrigLevel = -1;
    private final MultitouchZoomListener multitouchZoomListener;
    private TextView pageNumCtrl;
    private Toast pageToast;
    private PageNumControlHandler pnch;
    private Resources res;
    private RenderState rs;
    private int selectTextMode = STM_NONE;
    /**
     * Page coordinates: left/top is the fixed anchor and right/bottom the moving end. It may be
     * inverted, so readers sort a copy before querying text.
     */
    private RectF selectTextRect = new RectF();
    /**
     * True until the next accelerometer reading, which onSensorChanged then stores as the neutral
     * tilt.
     */
    private boolean sensorInitial;
    private float sensorInitialX;
    private float sensorInitialY;
    private long sensorLastGestureTime;
    private SensorManager sensorManager;
    private float sensorX;
    private float sensorY;
    private Toolbar toolbar;
    
    /* app context for msg boxes, title, etc */
    private Context ctx;
    /**
     * Index into linkRects of the highlighted link, or -1; every reader checks -1 before indexing.
     */
    private int activeLink = -1;
    
    /* multitouch */
    public QOMultitouchGestureDetector multitouchGestureDetector;
    
    /**
     * Runs the two Utils checks with the context before any view setup. Long-press detection is
     * disabled, so the gesture detector never calls onLongPress. The page toast is placed 25 px
     * below the top-left corner.
     */
    public RenderView(final Context ctx, final AttributeSet attrs)
    {
        super(ctx, attrs);
        
        this.multitouchZoomListener = new MultitouchZoomListener();
        
        this.ctx = ctx;
        this.res = this.ctx.getResources();
        
        Utils.ensureAppNotExpired(ctx);
        Utils.ensureLicenseAccepted(ctx);
        
        this.setFocusableInTouchMode(true);
        this.pageToast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
        this.pageToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 25);
        this.findManager = new FindManager(this);
        this.gestureDetector.setIsLongpressEnabled(false);
        
        this.multitouchGestureDetector = new QOMultitouchGestureDetector(ctx, this.multitouchZoomListener);
    }
    
    /**
     * Converts a key or trackball offset into a link-navigation direction and moves the active
     * link. It returns true only when a new link was found, so callers fall back to scrolling
     * otherwise. In page view the offset is remapped for rotation, because link rectangles are in
     * unrotated page coordinates. For example, at rotation 0 DPAD_DOWN passes (0, 1): gapX = 1 and
     * gapY = 0, which gives DIR_DOWN.
     */
    private boolean activateLinkOnNonTouchEvent(final float offsetX, final float offsetY)
    {
        float gapX, gapY;
        if (this.haveLinks())
        {
            if (!this.isReadingView())
            {
                if (this.rs.rotation == 90)
                {
                    gapX = -offsetX;
                    gapY = offsetY;
                }
                else if (this.rs.rotation == 180)
                {
                    gapX = -offsetY;
                    gapY = -offsetX;
                }
                else if (this.rs.rotation == 270)
                {
                    gapX = offsetX;
                    gapY = -offsetY;
                }
                else
                {
                    gapX = offsetY;
                    gapY = offsetX;
                }
            }
            else
            {
                gapX = offsetY;
                gapY = offsetX;
            }
            
            // The larger magnitude picks the axis; when both are equal, the gapX branch decides
            // between UP and DOWN.
            int dir = Math.abs(gapY) > Math.abs(gapX) ? gapY < 0 ? DIR_LEFT : DIR_RIGHT : gapX < 0 ? DIR_UP : DIR_DOWN;
            final int newActiveLink = this.getNextVisibleLink(this.activeLink, dir);
            if (newActiveLink != -1)
            {
                this.activeLink = newActiveLink;
                this.activeLinkPressed = false;
                this.invalidate();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws the cursor bitmap centered on the moving end of the selection. When the page is shown
     * at 90 or 270 degrees, the bitmap is rotated 90 degrees about its own center before being
     * translated into place.
     */
    private void drawCursor(final Canvas canvas)
    {
        if (this.selectTextMode == STM_TRACKBALL_POSITIONING || this.selectTextMode == STM_TRACKBALL_SELECTING)
        {
            final Bitmap curBmp = BitmapFactory.decodeResource(this.res, ResourceHelper.getDrawableId("cer_cur_select_text"));
            final Point curPt = this.getScreenPoint(this.selectTextRect.right, this.selectTextRect.bottom);
            final int curXOfs = curBmp.getWidth();
            final int curYOfs = curBmp.getHeight();
            final int curLeft = curPt.x - curXOfs / 2;
            final int curTop = curPt.y - curYOfs / 2;
            if ((this.rs.rotation != 0) && (this.rs.rotation != 180))
            {
                final Matrix matrix = new Matrix();
                matrix.postRotate(90f, curXOfs / 2, curYOfs / 2);
                matrix.postTranslate(curLeft, curTop);
                canvas.drawBitmap(curBmp, matrix, null);
            }
            else
            {
                canvas.drawBitmap(curBmp, curLeft, curTop, null);
            }
        }
    }
    
    /**
     * Outlines every search hit and fills only the current hit, so the user can see which one next
     * and previous move from.
     */
    private void drawFindResults(final Canvas canvas)
    {
        if (this.isFindbarVisible())
        {
            final int hitIdx = this.findManager.getHitIndex();
            final int numHits = this.findManager.getNumHits();
            for (int i = 0; i < numHits; ++i)
            {
                // The colors passed here and in drawLink carry a zero alpha byte; drawPageRect
                // sets the alpha itself, 255 for the stroke and 128 for the fill.
                this.drawPageRect(canvas, this.findManager.getHitRect(i), 0x0000c000, i == hitIdx);
            }
        }
    }
    
    private void drawLink(final Canvas canvas, final int linkIdx, final boolean pressed)
    {
        if (this.haveLinks())
        {
            if (linkIdx != -1)
            {
                this.drawPageRect(canvas, (PageRect)this.linkRects.elementAt(linkIdx), 0x00e77921, pressed);
            }
        }
    }
    
    /**
     * Merges a PageRect's rectangles into one Region, so overlapping or stacked line boxes produce
     * a single outline instead of many boxes. The outline is then mapped to the screen and stroked
     * with rounded corners.
     */
    private void drawPageRect(final Canvas canvas, final PageRect pageRect, final int color, final boolean fill)
    {
        /* combine all XYRects into a Region */
        final Region rgn = new Region();
        XYRect last = null;
        for (final Enumeration e = pageRect.rects.elements(); e.hasMoreElements();)
        {
            final XYRect rect = (XYRect)e.nextElement();
            // When a rectangle overlaps the previous one horizontally, it is stretched upward to
            // meet the previous bottom, closing the gap between text lines. For example, with the
            // last rectangle at y=10, h=20 (bottom 30) and this one at y=35, h=20, top = min(35,
            // 30) = 30, and the region gains 30..55.
            if (last != null && rect.x + rect.width >= last.x && rect.x <= last.x + last.width)
            {
                final int top = Math.min(rect.y, last.y + last.height);
                rgn.union(new XYRect(rect.x, top, rect.width, rect.y + rect.height - top).getRect());
            }
            else
            {
                rgn.union(rect.getRect());
            }
            last = rect;
        }
        
        /* paint the path */
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setAlpha(255);
        paint.setPathEffect(new CornerPathEffect(3));
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        
        final Matrix matrix = this.getPageMatrix();
        final Path path = rgn.getBoundaryPath();
        // the stroke path is scaled but not its width, so we need to transform
        // it instead of canvas.concat(pageMatrix)
        path.transform(matrix);
        canvas.drawPath(path, paint);
        // The fill is drawn after the stroke over the same transformed path, at half alpha, so the
        // text stays visible beneath it.
        if (fill)
        {
            paint.setAlpha(128);
            paint.setStyle(Style.FILL);
            canvas.drawPath(path, paint);
        }
    }
    
    /**
     * Runs every draw while a selection is active. It asks pdfRender for the rectangles covering
     * the sorted selection box on the current page and paints their union as one translucent fill.
     * The second argument is false here and true in finishSelectText, which is the call whose str
     * is read.
     */
    private void drawSelectedText(final Canvas canvas)
    {
        if (this.selectTextMode == STM_TRACKBALL_SELECTING || this.selectTextMode == STM_TOUCH_SELECTING)
        {
            final RectF selectTextRect = this.selectTextRect;
            final RectF bbox = new RectF(selectTextRect);
            bbox.sort();
            final PageRect pageRect = this.rs.pdfRender.getSelectedText(bbox, false, this.isReadingView(), this.getPageNum());
            // combine all XYRects into a Region
            final Region rgn = new Region();
            for (final Enumeration e = pageRect.rects.elements(); e.hasMoreElements();)
            {
                final XYRect rect = (XYRect)e.nextElement();
                rgn.union(new Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height));
            }
            final Paint clrPaint = new Paint();
            clrPaint.setColor(0x000080ff);
            clrPaint.setAlpha(100);
            clrPaint.setStyle(Style.FILL);
            final Path p = rgn.getBoundaryPath();
            final Matrix matrix = this.getPageMatrix();
            p.transform(matrix);
            canvas.drawPath(p, clrPaint);
        }
    }
    
    /**
     * Copies the selected text to the clipboard only when the returned string is non-empty and the
     * clipboard service exists. The confirmation toast is shown a quarter of the client height
     * below center. The mode returns to STM_NONE whether or not anything was copied.
     */
    private void finishSelectText()
    {
        if (this.selectTextMode != STM_NONE)
        {
            final RectF bbox = new RectF(this.selectTextRect);
            bbox.sort();
            final PageRect pageRect = this.rs.pdfRender.getSelectedText(bbox, true, this.isReadingView(), this.getPageNum());
            if (pageRect.str != null && pageRect.str.length() > 0)
            {
                final ClipboardManager clipboard = (ClipboardManager)this.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null)
                {
                    clipboard.setText(pageRect.str);
                    final Toast toast = Toast.makeText(this.ctx, ResourceHelper.getStringId("cer_text_copied"),
                        Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, this.getClientHeight() / 4);
                    toast.show();
                }
            }
            this.selectTextMode = STM_NONE;
            this.invalidate();
        }
    }
    
    /**
     * Client height excludes the horizontal scrollbar only when calcView decided one is needed.
     */
    private int getClientHeight()
    {
        int height = this.getHeight();
        if (this.rs.horzScroll)
        {
            height -= this.getHorizontalScrollbarHeight();
        }
        return height;
    }
    
    /**
     * Client width subtracts the vertical scrollbar whenever reading mode is on, even if calcView
     * found no vertical scrolling needed.
     */
    private int getClientWidth()
    {
        int width = this.getWidth();
        if (this.rs.vertScroll || this.rs.readMode)
        {
            width -= this.getVerticalScrollbarWidth();
        }
        return width;
    }
    
    /**
     * Together with getNextVisibleLink(int), this iterates the on-screen links in index order. -1
     * ends the walk, including when linkRects is null.
     */
    private int getFirstVisibleLink()
    {
        if (this.haveLinks())
        {
            for (int i = 0, size = this.linkRects.size(); i < size; ++i)
            {
                if (this.isLinkVisible(i))
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Hit-tests the touch point against every rectangle of every visible link, each mapped to the
     * screen through the page matrix. The first match in index order wins; it returns -1 when no
     * context exists or nothing is hit.
     */
    private int getLinkFromEvent(final MotionEvent event)
    {
        if (this.rs.rc != null)
        {
            /* get link under last touch */
            final float X = event.getX();
            final float Y = event.getY();
            final Matrix pageMatrix = this.getPageMatrix();
            final RectF screenRect = new RectF();
            for (int i = this.getFirstVisibleLink(); i != -1; i = this.getNextVisibleLink(i))
            {
                final PageRect pageRect = (PageRect)this.linkRects.elementAt(i);
                for (final Enumeration e = pageRect.rects.elements(); e.hasMoreElements();)
                {
                    pageMatrix.mapRect(screenRect, ((XYRect)e.nextElement()).getRectF());
                    if (screenRect.contains(X, Y))
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    
    /*
     * gets a matrix that translates/rotates/scales/translates the
     * current page onto the screen.
     */
    private Matrix getPageMatrix()
    {
        final XYRect r = this.rs.rc.getDevRect(this.rs.pageNum, true);
        final Matrix m = new Matrix();
        // Reading view applies no scale or rotation; page coordinates there are only shifted by
        // the page's device origin minus the scroll.
        if (this.isReadingView())
        {
            m.postTranslate(r.x - this.rs.scroll.x, r.y - this.rs.scroll.y);
        }
        else
        {
            // The order is: scale user units to device pixels, rotate about the origin, then
            // translate. Rotating by 90 sends (x, y) to (-y, x), which puts the page left of the
            // origin, so that translation adds r.width. 180 needs both r.width and r.height, and
            // 270 needs only r.height, to bring the page edge back to r.x/r.y minus the scroll.
            m.postScale((float)this.rs.rc.hDevDPI / this.rs.rc.hUserDPI, (float)this.rs.rc.vDevDPI / this.rs.rc.vUserDPI);
            // we need to rotate and translate carefully
            m.postRotate(this.rs.rotation);
            if (this.rs.rotation == 0)
            {
                m.postTranslate(r.x - this.rs.scroll.x, r.y - this.rs.scroll.y);
            }
            else if (this.rs.rotation == 90)
            {
                m.postTranslate(r.x + r.width - this.rs.scroll.x, r.y - this.rs.scroll.y);
            }
            else if (this.rs.rotation == 180)
            {
                m.postTranslate(r.x + r.width - this.rs.scroll.x, r.y + r.height - this.rs.scroll.y);
            }
            else if (this.rs.rotation == 270)
            {
                m.postTranslate(r.x - this.rs.scroll.x, r.y + r.height - this.rs.scroll.y);
            }
        }
        return m;
    }
    
    /**
     * Multiplies the base level by the pinch scale and returns the nearest available level. The
     * strict less-than keeps the earlier entry on ties. For example, with levels {300, 450, 800},
     * base 400 and scale 1.5, newLevel is 600: the diffs are 300, 150 and 200, so 450 is returned.
     * With an empty level list, the current level comes back unchanged.
     */
    private int getMultitouchViewLevel(final int baseViewLevel, final float scaling)
    {
        final int newLevel = (int)(baseViewLevel * scaling);
        int[] levels;
        int lastLevel;
        
        if (this.rs.readMode)
        {
            lastLevel = this.rs.readingLevel;
            levels = this.rs.readingLevels;
        }
        else
        {
            lastLevel = this.rs.zoomLevel;
            levels = this.getSortedZoomPercents();
        }
        
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < levels.length; ++i)
        {
            final int diff = Math.abs(levels[i] - newLevel);
            
            if (diff < minDiff)
            {
                lastLevel = levels[i];
                minDiff = diff;
            }
        }
        return lastLevel;
    }
    
    /*
     * gets the next reading/zooming mode, suitable for zooming in/out
     * or pressing a keyboard shortcut. returns -1 if no new mode is
     * available.
     *
     * @param baseLevel starting mode (use -1 to use rs.zoomLevel/rs.readingLevel)
     * @param up whether to go up or down
     */
    private int getNewViewLevel(int baseLevel, final boolean up)
    {
        int[] levels;
        if (this.rs.readMode)
        {
            levels = this.rs.readingLevels;
            if (baseLevel == -1)
            {
                baseLevel = this.rs.readingLevel;
            }
        }
        else
        {
            levels = this.getSortedZoomPercents();
            if (baseLevel == -1)
            {
                baseLevel = this.rs.zoomLevel;
            }
        }
        
        // Going up starts at index 1 and going down at length-2, so the first entry is never
        // returned going up and the last never going down. For example, with {100, 250, 400} and
        // base 250, up returns 400. Down skips index 1 (250 is not below 250) and finds 100 at
        // index 0.
        if (up)
            for (int i = 1; i < levels.length; ++i)
            {
                if (levels[i] > baseLevel)
                {
                    return levels[i];
                }
            }
        else
            for (int i = levels.length - 2; i >= 0; --i)
            {
                if (levels[i] < baseLevel)
                {
                    // In zoom mode, stepping down to the lowest entry returns 0 rather than its
                    // percentage; 0 is the value elsewhere here treated as whole-page zoom.
                    return (this.rs.readMode || i != 0 ? levels[i] : 0);
                }
            }
        return -1;
    }
    
    /**
     * Returns the next visible link after the given index, or -1 when there is none or when the
     * given index is already -1.
     */
    private int getNextVisibleLink(final int link)
    {
        if (this.haveLinks() && link != -1)
        {
            for (int i = link + 1, size = this.linkRects.size(); i < size; ++i)
            {
                if (this.isLinkVisible(i))
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Finds the visible link nearest to the current one along one axis, comparing only the first
     * rectangle of each link. Only strictly positive distances count, and the smallest wins. With
     * no current link, the base is 0 for RIGHT/DOWN and Integer.MAX_VALUE / 2 for LEFT/UP, so any
     * link qualifies. For example, from x=100 going LEFT past links at x=50, 80 and 150, the
     * distances are 50, 20 and -50, so x=80 is chosen.
     */
    private int getNextVisibleLink(final int link, final int dir)
    {
        int newActiveLink = -1;
        if (this.haveLinks())
        {
            int baseLink;
            if (link == -1)
            {
                baseLink = dir == DIR_LEFT || dir == DIR_UP ? Integer.MAX_VALUE / 2 : 0;
            }
            else
            {
                final PageRect linkRect = (PageRect)this.linkRects.elementAt(link);
                final XYRect r = (XYRect)linkRect.rects.elementAt(0);
                baseLink = dir == DIR_RIGHT || dir == DIR_LEFT ? r.x : r.y;
            }
            
            int newDist = Integer.MAX_VALUE;
            final int size = this.linkRects.size();
            for (int i = 0; i < size; ++i)
            {
                if (this.isLinkVisible(i))
                {
                    final PageRect linkRect = (PageRect)this.linkRects.elementAt(i);
                    final XYRect r = (XYRect)linkRect.rects.elementAt(0);
                    final int currDist;
                    if (dir == DIR_RIGHT)
                    {
                        currDist = r.x - baseLink;
                    }
                    else if (dir == DIR_LEFT)
                    {
                        currDist = baseLink - r.x;
                    }
                    else if (dir == DIR_DOWN)
                    {
                        currDist = r.y - baseLink;
                    }
                    else
                    {
                        currDist = baseLink - r.y;
                    }
                    
                    if (currDist > 0 && currDist < newDist)
                    {
                        newActiveLink = i;
                        newDist = currDist;
                    }
                }
            }
        }
        return newActiveLink;
    }
    
    /**
     * Maps a screen point to page coordinates with the inverse of the page matrix, rounding each
     * axis to the nearest integer.
     */
    private Point getPagePoint(final float X, final float Y)
    {
        final float[] pts = new float[2];
        pts[0] = X;
        pts[1] = Y;
        
        final Matrix matrix = this.getPageMatrix();
        final Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(pts);
        return new Point(Math.round(pts[0]), Math.round(pts[1]));
    }
    
    private Point getPagePoint(final MotionEvent event)
    {
        final float X = event.getX();
        final float Y = event.getY();
        return this.getPagePoint(X, Y);
    }
    
    /**
     * The forward mapping, page to screen, also rounded; drawCursor and trackball movement convert
     * back and forth through these two.
     */
    private Point getScreenPoint(final float X, final float Y)
    {
        // Translate the point according to the matrix.
        final float[] pts = new float[2];
        pts[0] = X;
        pts[1] = Y;
        
        final Matrix matrix = this.getPageMatrix();
        matrix.mapPoints(pts);
        return new Point(Math.round(pts[0]), Math.round(pts[1]));
    }
    
    /**
     * Builds the list of zoom steps used by zoom in/out and pinch snapping. The whole-page
     * percentage always comes first, fit width is added when it is clearly larger, and configured
     * levels follow only when they exceed fit width by more than 200. Entry 0 of rs.zoomLevels is
     * never copied. For example, whole page 300 and fit width 450 give no fit-width entry (450 is
     * not above 500), and the cutoff is 650.
     */
    private int[] getSortedZoomPercents()
    {
        final Vector list = new Vector();
        
        final int wpZoom = this.rs.rc.calcWholePageZoomLevel();
        final int fwZoom = this.rs.rc.calcFitWidthZoomLevel();
        
        /* always include whole page */
        list.addElement(new Integer(wpZoom));
        // Fit width is kept only when it exceeds whole page by more than 200, so two nearly equal
        // steps are never offered.
        if (fwZoom > wpZoom + 200)
        {
            list.addElement(new Integer(fwZoom));
        }
        
        /* skip zoom percents not clearly above the fit-width zoom percent */
        final int cutoff = fwZoom + 200;
        for (int i = 1; i < this.rs.zoomLevels.length; ++i)
        {
            if (this.rs.zoomLevels[i] > cutoff)
            {
                list.addElement(new Integer(this.rs.zoomLevels[i]));
            }
        }
        
        /* convert from Vector<Integer> to a int[] */
        final int[] sortedZooms = new int[list.size()];
        for (int i = 0; i < sortedZooms.length; ++i)
        {
            sortedZooms[i] = ((Integer)list.elementAt(i)).intValue();
        }
        return sortedZooms;
    }
    
    /**
     * Opens the link's str, parsed as a URI, with an ACTION_VIEW intent through the context. A
     * link that no installed app handles does nothing.
     */
    private void goToLink(final int linkIdx)
    {
        final PageRect pageRect = (PageRect)this.linkRects.elementAt(linkIdx);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageRect.str));
        try
        {
            this.ctx.startActivity(intent);
        }
        catch (final ActivityNotFoundException e)
        {
        }
    }
    
    private boolean haveLinks()
    {
        return this.linkRects != null;
    }
    
    /**
     * A link counts as visible when any of its rectangles, mapped to the screen, intersects the
     * client area. It is false when there is no context, no link list, or the index is -1.
     */
    private boolean isLinkVisible(final int link)
    {
        if (this.rs.rc != null && this.haveLinks() && link != -1)
        {
            final RectF clientRect = new RectF(0, 0, this.getClientWidth(), this.getClientHeight());
            final Matrix pageMatrix = this.getPageMatrix();
            final RectF linkRect = new RectF();
            final PageRect pageRect = (PageRect)this.linkRects.elementAt(link);
            for (final Enumeration e = pageRect.rects.elements(); e.hasMoreElements();)
            {
                pageMatrix.mapRect(linkRect, ((XYRect)e.nextElement()).getRectF());
                if (clientRect.intersect(linkRect))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Registers for accelerometer updates at UI rate only when not already registered. It sets
     * sensorInitial so that the next reading becomes the neutral tilt.
     */
    private void startSensing()
    {
        if (this.sensorManager == null)
        {
            this.sensorManager = (SensorManager)this.ctx.getSystemService(Context.SENSOR_SERVICE);
            this.sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
            this.sensorInitial = true;
        }
    }
    
    /**
     * Clearing sensorManager both marks sensing as off for onSensorChanged and lets a later
     * startSensing register again with a fresh baseline.
     */
    private void stopSensing()
    {
        if (this.sensorManager != null)
        {
            this.sensorManager.unregisterListener(this);
            this.sensorManager = null;
        }
    }
    
    /**
     * Prefers the on-screen label, showing e.g. "3/12" and restarting its 3-second hide timer.
     * Without a label it fills %1 and %2 of the page string resource and shows the toast instead.
     */
    private void updatePageToast(final int pageNum)
    {
        if (this.pageNumCtrl != null)
        {
            this.pageNumCtrl.setText(Integer.toString(pageNum) + "/" + Integer.toString(this.getNumPages()));
            this.pageNumCtrl.setVisibility(View.VISIBLE);
            this.pnch.removeMessages(1);
            this.pnch.sendEmptyMessageDelayed(1, 3000);
        }
        else if (this.pageToast != null)
        {
            String msg = this.res.getString(ResourceHelper.getStringId("cer_misc_page"));
            msg = Utils.replace(msg, "%1", Integer.toString(pageNum));
            msg = Utils.replace(msg, "%2", Integer.toString(this.getNumPages()));
            this.pageToast.setText(msg);
            this.pageToast.show();
        }
    }
    
    /**
     * Enables each zoom button only when getNewViewLevel finds a further level in that direction,
     * so the buttons grey out at the ends of the list.
     */
    private void updateToolbar()
    {
        this.toolbar.zoomControls.setIsZoomInEnabled(this.getNewViewLevel(-1, true) != -1);
        this.toolbar.zoomControls.setIsZoomOutEnabled(this.getNewViewLevel(-1, false) != -1);
    }
    
    // ensures the scroll position is within the bounds of the scroll range
    private void validate()
    {
        final XYPoint scrollRange = this.rs.rc.getScrollRange();
        final int maxHoriz = Math.max(0, scrollRange.x - this.getClientWidth());
        int minVert = 0;
        int maxVert = Math.max(0, scrollRange.y - this.getClientHeight());
        // In single-page mode the vertical range is limited to the current page instead of the
        // whole scroll range.
        if (!this.rs.continuousMode)
        {
            final int clientHeight = this.getClientHeight();
            final int pg_pad = this.rs.rc.getPagePad();
            final XYRect devRect = this.rs.rc.getDevRect(this.rs.pageNum, true);
            // A page shorter than the client area is pinned vertically centered. For example,
            // devRect.y = 1000, height 600 and client height 800 give minVert = maxVert = 1000 -
            // 100 = 900. A taller page may scroll from pg_pad above its top to pg_pad below its
            // bottom.
            if (devRect.height <= clientHeight)
            {
                minVert = maxVert = devRect.y - (clientHeight - devRect.height) / 2;
            }
            else
            {
                minVert = devRect.y - pg_pad;
                maxVert = Math.max(0, devRect.y + devRect.height + pg_pad - this.getClientHeight());
            }
        }
        // Horizontal scroll is clamped to 0..maxHoriz and vertical to minVert..maxVert. minVert
        // can be negative, which lets a centered or padded first page sit below the top of the
        // view.
        int val;
        if ((val = this.rs.scroll.x) < 0)
        {
            this.rs.scroll.x = 0;
        }
        else if (val > maxHoriz)
        {
            this.rs.scroll.x = maxHoriz;
        }
        if ((val = this.rs.scroll.y) < minVert)
        {
            this.rs.scroll.y = minVert;
        }
        else if (val > maxVert)
        {
            this.rs.scroll.y = maxVert;
        }
    }
    
    /**
     * Fetches link rectangles only once the page is blocked; before that, linkRects keeps its old
     * value, which is null right after gotoPage. An active link that the new list no longer holds
     * is dropped.
     */
    public void calcLinks()
    {
        if (this.rs.pageBlocked)
        {
            this.linkRects = this.rs.pdfRender.getLinkRects(this.rs.readMode, this.rs.pageNum);
            if (this.linkRects == null || this.activeLink >= this.linkRects.size())
            {
                this.activeLink = -1;
            }
        }
    }
    
    /**
     * Recomputes the layout for a mode and level while keeping the user's place. Anchors are read
     * from the old layout before calcReflow or calcPage change it, then the new layout and
     * scrollbars are computed. The scroll is placed from loc (an offset from the page's device
     * origin), the reading anchor, or the zoom-center anchor. Find hits and links are refreshed,
     * and the result is clamped. Any exception is swallowed, but the toolbar is still updated.
     */
    public void calcView(final boolean readMode, final int viewLevel, final XYPoint loc, final XYPoint zoomCenter)
    {
        try
        {
            final boolean lastReadMode = this.rs.readMode;
            this.rs.readMode = readMode;
            if (this.rs.readMode)
            {
                this.rs.readingLevel = viewLevel;
            }
            else
            {
                this.rs.zoomLevel = viewLevel;
            }
            
            this.rs.rc.reset(true);
            
            Integer vertAncOfsBk = null;
            PointF wholeAnchor = null;
            if (loc == null)
            {
                if (this.rs.readMode)
                {
                    // Reading anchor: when staying in reading mode, it records where the page edge
                    // sits on screen. For example, with client height 800, devRect.y = 2000 and
                    // scroll.y = 1900, topOfs is 100. If the top is off screen but the bottom is
                    // at 500, the stored value is -(800 - 500) = -300, and the negative sign marks
                    // a bottom anchor.
                    if (lastReadMode)
                    {
                        final XYRect devRect = this.rs.rc.getDevRect(this.rs.pageNum, true);
                        final int topOfs = devRect.y - this.rs.scroll.y;
                        final int btmOfs = devRect.y + devRect.height - this.rs.scroll.y;
                        final int clientHeight = this.getClientHeight();
                        if (topOfs >= 0 && topOfs < clientHeight)
                        {
                            vertAncOfsBk = new Integer(topOfs);
                        }
                        else if (btmOfs >= 0 && btmOfs < clientHeight)
                        {
                            vertAncOfsBk = new Integer(-(clientHeight - btmOfs));
                        }
                    }
                }
                else if (!lastReadMode && this.rs.rc.hDevDPI != 0 && zoomCenter != null)
                {
                    final XYRect clientRect = this.rs.rc.getDevRect(this.rs.pageNum, true);
                    wholeAnchor = new PointF((zoomCenter.x + this.rs.scroll.x - clientRect.x) / (float)clientRect.width,
                        (zoomCenter.y + this.rs.scroll.y - clientRect.y) / (float)clientRect.height);
                }
            }
            
            if (this.rs.readMode)
            {
                this.rs.rc.calcReflow(this.rs.readingLevel, this.rs.pageNum, this.getClientWidth(), this.rs.pageBlocked);
            }
            else
            {
                this.rs.rc.calcPage(this.rs.zoomLevel, this.rs.pageNum);
            }
            final XYPoint scrollRange = this.rs.rc.getScrollRange();
            
            /* determine which scroll bars are required */
            final int viewHeight = this.getHeight();
            final int viewWidth = this.getWidth();
            // If only one scrollbar is needed, that bar takes space from the other axis, so the
            // other bar may become necessary too. For example, in a 480x800 view with a 470x900
            // range, only vertical is needed at first. Then 470 > 480 minus the bar width also
            // turns on horizontal.
            this.rs.horzScroll = scrollRange.x > viewWidth;
            this.rs.vertScroll = scrollRange.y > viewHeight;
            if (this.rs.horzScroll != this.rs.vertScroll)
            {
                if (this.rs.horzScroll && scrollRange.y > viewHeight - this.getScrollbarWH())
                {
                    this.rs.vertScroll = true;
                }
                else if (this.rs.vertScroll && scrollRange.x > viewWidth - this.getScrollbarWH())
                {
                    this.rs.horzScroll = true;
                }
            }
            
            /* whole-page anchor is ready before the devRect changes for the new view */
            final XYRect devRect = this.rs.rc.getDevRect(this.rs.pageNum, true);
            
            // loc is relative to the page's device origin; gotoPage's atTop passes (-pad, -pad) so
            // the page's top-left corner and its padding show.
            if (loc != null)
            {
                this.rs.scroll.x = devRect.x + loc.x;
                this.rs.scroll.y = devRect.y + loc.y;
            }
            else if (this.rs.readMode)
            {
                /* vertical anchor was calculated at the beginning of this method */
                if (vertAncOfsBk != null && vertAncOfsBk.intValue() >= 0)
                {
                    // This restores the reading anchor. A top anchor of 100 puts the page top 100
                    // px down again. A bottom anchor of -300 sets scroll.y = y + h + 300 - 800,
                    // which leaves the bottom edge at 500 as before.
                    this.rs.scroll.y = devRect.y - vertAncOfsBk.intValue();
                }
                else if (vertAncOfsBk != null)
                {
                    this.rs.scroll.y = devRect.y + devRect.height - vertAncOfsBk.intValue() - this.getClientHeight();
                }
                else if (!lastReadMode)
                {
                    this.rs.scroll.x = 0;
                    this.rs.scroll.y = devRect.y - this.rs.rc.getPagePad();
                }
            }
            else
            {
                if (wholeAnchor != null)
                {
                    // This applies the fractional anchor so that the same page point returns to
                    // screen center. Continuing the example, with a new rect y=1600, w=960, h=2400
                    // and a 480x800 client, scroll becomes (480 - 240, 1600 + 1200 - 400) = (240,
                    // 2400).
                    this.rs.scroll.x = (int)(devRect.x + wholeAnchor.x * devRect.width - this.getClientWidth() / 2);
                    this.rs.scroll.y = (int)(devRect.y + wholeAnchor.y * devRect.height - this.getClientHeight() / 2);
                }
                else if (lastReadMode)
                {
                    this.rs.scroll.x = 0;
                    this.rs.scroll.y = devRect.y - this.rs.rc.getPagePad();
                }
            }
            
            // Hit rectangles are redrawn through the page matrix, which follows zoom changes on
            // its own. They are recalculated only for reading mode, where reflow moves text, or
            // when the mode changed, and only if the find box still holds text.
            if (this.isFindbarVisible() && this.findManager.getNumHits() > 0 && (this.rs.readMode || lastReadMode != this.rs.readMode))
            {
                final String s = this.findbar.findControl.getText().toString();
                if ((s != null) && (s.length() > 0))
                {
                    this.findManager.calcHitRects(this.findbar.findControl.getText().toString());
                    this.ensureVisible(this.findManager.getHitRect(this.findManager.getHitIndex()), false);
                }
            }
            // Links are refetched under the same conditions as find hits, plus whenever none were
            // fetched yet.
            if (this.linkRects == null || this.rs.readMode || lastReadMode != this.rs.readMode)
            {
                this.calcLinks();
            }
            this.validate();
        }
        catch (final Exception e)
        {
            // swallow the exception to prevent the application crash
        }
        // Runs outside the try, so the zoom buttons are refreshed even after a failed layout; this
        // is why toolbar must already be set.
        this.updateToolbar();
    }
    
    public boolean canSave()
    {
        // Saving needs a source URI and a temp file holding the document.
        return this.rs != null && this.rs.tempFile != null && this.rs.uri != null;
    }
    
    /**
     * Uses postInvalidate so it can be called from outside the UI thread; gotoPage passes false
     * because it redraws anyway.
     */
    public void cancelSelectText(final boolean invalidate)
    {
        if (this.selectTextMode != STM_NONE)
        {
            this.selectTextMode = STM_NONE;
            if (invalidate)
            {
                this.postInvalidate();
            }
        }
    }
    
    /**
     * Tears the document down in dependency order. Sensing and the toast stop first. saveRecent
     * runs while rc, scroll and docLoaded are still valid. Then rc is reset and recycled,
     * pdfRender closed, an unsaved temp file deleted, and the handler closed. docLoaded is cleared
     * last, which makes onDraw paint the black placeholder.
     */
    public void closeDoc(final boolean force)
    {
        this.stopSensing();
        if (this.pageToast != null)
        {
            this.pageToast.cancel();
        }
        
        this.saveRecent();
        
        if (this.rs != null)
        {
            if (this.rs.rc != null)
            {
                this.rs.rc.reset(true);
                this.rs.rc.recycle();
            }
            
            if (this.rs.pdfRender != null)
            {
                this.rs.pdfRender.close();
                this.rs.pdfRender = null;
            }
            
            // If we have a tempfile but not a savedPathName,
            // we were unable to save this document, so
            // delete the tempfile. (If we couldn't save,
            // we might not have access to the tempfile, so
            // delete use try...catch.)
            if (this.rs.tempFile != null && this.rs.savedPathName == null)
            {
                try
                {
                    this.rs.tempFile.delete();
                    this.rs.tempFile = null;
                }
                catch (final SecurityException e)
                {
                }
            }
            if (this.rs.ph != null)
            {
                this.rs.ph.close();
                this.rs.ph = null;
            }
            this.rs.docLoaded = false;
        }
        final boolean exitApp = false;
        if (exitApp)
        {
            System.exit(0);
        }
    }
    
    protected int computeHorizontalScrollExtent()
    {
        return this.getClientWidth();
    }
    
    protected int computeHorizontalScrollOffset()
    {
        return this.rs.scroll.x;
    }
    
    /**
     * Both scroll ranges report 0 until the page finishes loading, so the scrollbars show nothing
     * while a page is still loading.
     */
    protected int computeHorizontalScrollRange()
    {
        return (this.rs.pageFinished ? this.rs.rc.getScrollRange().x : 0);
    }
    
    protected int computeVerticalScrollExtent()
    {
        return this.getClientHeight();
    }
    
    protected int computeVerticalScrollOffset()
    {
        return this.rs.scroll.y;
    }
    
    protected int computeVerticalScrollRange()
    {
        return (this.rs.pageFinished ? this.rs.rc.getScrollRange().y : 0);
    }
    
    public void doSave()
    {
        /*
         * if saving will overwrite, popup a warning
         */
        final boolean overwriteHit = false;
        if (overwriteHit)
        {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(this.ctx);
            dlg.setTitle(ResourceHelper.getStringId("cer_app_name"));
            dlg.setMessage(Utils.replace(this.ctx, "cer_confirm_save", "%1", this.rs.docTitle));
            dlg.setPositiveButton(ResourceHelper.getStringId("cer_misc_yes"), new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int which)
                {
                    final Toast toast = Toast.makeText(RenderView.this.ctx, ResourceHelper.getStringId("cer_save_complete"),
                        Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    RenderView.this.rs.savedPathName = RenderView.this.rs.tempFile.getPath();
                }
            });
            dlg.setNegativeButton(ResourceHelper.getStringId("cer_misc_no"), null);
            dlg.show();
        }
        // The actual save is delegated with the document's URI and title.
        new ExtMenuItemAction(this.ctx).processSave(this.rs.uri, this.rs.docTitle);
    }
    
    /**
     * Scrolls so that the first rectangle of the target sits at the client center, handing the
     * offset to flingManager. For example, a target centered at (100, 900) in a 480x800 client
     * gives dx = 140 and dy = -500. A text-only page is reloaded through gotoPage; otherwise the
     * view is redrawn.
     */
    public void ensureVisible(final PageRect rect, final boolean textOnly)
    {
        this.flingManager.stop();
        if (rect != null)
        {
            final XYRect xyRect = (XYRect)rect.rects.elementAt(0);
            final RectF screenRect = new RectF();
            this.getPageMatrix().mapRect(screenRect, xyRect.getRectF());
            
            final int dx = this.getClientWidth() / 2 - (int)screenRect.centerX();
            final int dy = this.getClientHeight() / 2 - (int)screenRect.centerY();
            if (dx != 0 || dy != 0)
            {
                this.flingManager.start(dx, dy, 1000);
            }
            if (textOnly && this.rs.pdfRender.isTextOnly(this.rs.pageNum))
            {
                this.gotoPage(this.rs.pageNum, null, false, false);
            }
            else
            {
                this.postInvalidate();
            }
        }
    }
    
    public FindManager getFindManager()
    {
        return this.findManager;
    }
    
    public Findbar getFindbar()
    {
        return this.findbar;
    }
    
    public int getNumPages()
    {
        return this.rs.getNumPages();
    }
    
    /**
     * Returns the overlay message for the current page, or null. A finished page can be blank or
     * unreadable in reading mode, and a page that did not finish can report a load error.
     * drawPages receives this each frame.
     */
    public String getPageMsg()
    {
        String result = null;
        if (this.rs.pageFinished)
        {
            if (this.rs.pageBlank)
            {
                result = this.res.getString(ResourceHelper.getStringId("cer_msg_blank_page"));
            }
            else if (this.rs.pageNoRead)
            {
                result = this.res.getString(ResourceHelper.getStringId("cer_msg_no_read_mode"));
            }
        }
        else if (this.rs.pageError)
        {
            result = this.res.getString(ResourceHelper.getStringId("cer_msg_err_loading_page"));
        }
        return result;
    }
    
    public int getPageNum()
    {
        return this.rs.pageNum;
    }
    
    public RenderState getRenderState()
    {
        return this.rs;
    }
    
    public int getScrollbarWH()
    {
        return this.getVerticalScrollbarWidth();
    }
    
    public Toolbar getToolbar()
    {
        return this.toolbar;
    }
    
    /**
     * Changing page drops the selection, the links and all per-page flags, and stops the search
     * unless the load is part of one. Staying on the same page skips that reset and only relayouts
     * and reloads. The context must be a RenderScreen because of the cast. The page is requested
     * at the context's user DPI and current mode.
     */
    public void gotoPage(final int pageNum, final XYPoint loc, final boolean atTop, final boolean searchOnPage)
    {
        if (this.rs.pageNum != pageNum)
        {
            this.cancelSelectText(false);
            if (!searchOnPage)
            {
                this.findManager.stop();
            }
            this.activeLink = -1;
            this.activeLinkPressed = false;
            this.linkRects = null;
            this.rs.pageBlank = false;
            this.rs.pageBlocked = false;
            this.rs.pageError = false;
            this.rs.pageFinished = false;
            this.rs.pageNoRead = false;
            this.rs.pageOptimized = false;
            this.rs.pageNum = pageNum;
            this.updatePageToast(pageNum);
        }
        
        /* update the view and then kick off a new load */
        this.calcView(this.rs.readMode, this.rs.readMode ? this.rs.readingLevel : this.rs.zoomLevel, atTop ? new XYPoint(-this.rs
            .rc.getPagePad(), -this.rs.rc.getPagePad()) : loc, null);
        final RenderScreen qoRenderScreen = (RenderScreen)this.ctx;
        if (qoRenderScreen.isIndeterminateProgressEnabled())
        {
            qoRenderScreen.setProgressBarIndeterminateVisibility(true);
        }
        this.rs.pdfRender.loadPdfPage(pageNum, this.rs.rc.hUserDPI, this.rs.rc.vUserDPI, searchOnPage, this.rs.readMode);
        this.postInvalidate();
    }
    
    /**
     * Creates a fresh RenderState and its PDFHandler for a new document. docPending makes the next
     * onDraw start the background load, so this must run before the view first draws.
     */
    public void initView(final Uri uri, final String docTitle, final String pathName, final String password, final File tempFile,
        final boolean continuousMode)
    {
        this.rs = new RenderState(continuousMode);
        this.rs.uri = uri;
        this.rs.docTitle = docTitle;
        this.rs.pathName = pathName;
        this.rs.password = password;
        this.rs.tempFile = tempFile;
        this.rs.docPending = true;
        this.rs.ph = new PDFHandler(this, this.rs);
    }
    
    public boolean isFindbarVisible()
    {
        return this.findbar != null && this.findbar.getVisibility() == View.VISIBLE;
    }
    
    public boolean isReadingView()
    {
        return this.rs.readMode;
    }
    
    /**
     * Opens the file on a background thread so the UI keeps drawing. Each failure type maps to a
     * string resource reported through rs.ph in the finally block. An encrypted file on the
     * premier version reports a different update instead of an error. OutOfMemoryError is caught
     * separately because it is an Error, not an Exception. A generic exception is reported only
     * while the document is not closed (closeDoc clears rs.ph).
     */
    public void loadDoc(final String pathName, final String password)
    {
        new Thread()
        {
            public void run()
            {
                RenderView.this.rs.docError = false;
                RenderView.this.rs.pageError = false;
                int errStrId = -1;
                try
                {
                    RenderView.this.rs.ph.pdfUpdate(2, 0);
                    RenderView.this.rs.pdfRender = new CpdfRender(RenderView.this.rs.rgxFontDict, false,
                        RenderView.this.rs.pageCacheSize);
                    RenderView.this.rs.pdfRender.loadFile(pathName, password, RenderView.this.rs.ph);
                }
                catch (final BadCatalogException e)
                {
                    errStrId = ResourceHelper.getStringId("cer_err_bad_catalog");
                }
                catch (final DamagedException e)
                {
                    errStrId = ResourceHelper.getStringId("cer_err_damaged_file");
                }
                catch (final EncryptedException e)
                {
                    if (((RenderScreen)RenderView.this.ctx).isPremierVersion())
                    {
                        RenderView.this.rs.ph.pdfUpdate(4, 0);
                    }
                    else
                    {
                        errStrId = ResourceHelper.getStringId("cer_err_password_not_supported");
                    }
                }
                catch (final OpenFileException e)
                {
                    errStrId = ResourceHelper.getStringId("cer_err_open_file");
                }
                catch (final Exception e)
                {
                    if (RenderView.this.rs.ph != null)
                    {
                        errStrId = ResourceHelper.getStringId("cer_err_open_unknown");
                    }
                }
                catch (final OutOfMemoryError e)
                {
                    errStrId = ResourceHelper.getStringId("cer_err_out_of_memory");
                }
                finally
                {
                    if (errStrId != -1)
                    {
                        RenderView.this.rs.ph.pdfUpdate(1, errStrId);
                    }
                }
            }
        }.start();
    }
    
    public void onAccuracyChanged(final int sensor, final int accuracy)
    {
    }
    
    /**
     * Any touch-down halts a running fling; returning true keeps the gesture detector delivering
     * the rest of the gesture.
     */
    public boolean onDown(final MotionEvent e)
    {
        this.flingManager.stop();
        return true;
    }
    
    protected void onDraw(final Canvas canvas)
    {
        final int w = this.getWidth(), h = this.getHeight();
        if (this.rs.docLoaded)
        {
            // If the view size has changed, we recreate RenderContext
            if (this.rs.pdfRender != null && this.rs.rc != null && this.rs.rc.bm != null
                && (this.rs.rc.bm.getWidth() != w || this.rs.rc.bm.getHeight() != h || this.rs.rc.getRotation() != this.rs.rotation))
            {
                final boolean wholePage = !this.rs.readMode && this.rs.zoomLevel == 0;
                final boolean fitWidth = !this.rs.readMode && this.rs.zoomLevel == this.rs.rc.calcFitWidthZoomLevel();
                this.rs.rc.recycle();
                this.rs.rc = new RenderContext(this.rs.ph, this.rs.pdfRender, w, h, this.getScrollbarWH(), this.rs.rotation, this.rs.continuousMode);
                final int zoomLevel = this.rs.readMode ? this.rs.readingLevel : (wholePage ? 0
                    : (fitWidth ? this.rs.rc.calcFitWidthZoomLevel() : this.rs.zoomLevel));
                this.calcView(this.rs.readMode, zoomLevel, null, null);
                // If relayout left another page most visible, the current page is centered
                // vertically and the clamped scroll is pushed to rc.
                if (this.rs.rc.getMostVisiblePage(null) != this.rs.pageNum)
                {
                    final XYRect cur = this.rs.rc.getDevRect(this.rs.pageNum, true);
                    this.rs.scroll.y = cur.y + cur.height / 2 - h / 2;
                    this.validate();
                    this.rs.rc.updateScroll(this.rs.scroll);
                }
                // Selection coordinates would no longer match the rebuilt layout, so any selection
                // is dropped.
                this.selectTextMode = STM_NONE;
            }
            
            // Drawing order sets stacking: pages first, then search hits, the active link, the
            // selection fill, and the cursor on top.
            this.rs.rc.drawPages(canvas, this.rs.scroll, this.getPageMsg());
            this.drawFindResults(canvas);
            this.drawLink(canvas, this.activeLink, this.activeLinkPressed);
            this.drawSelectedText(canvas);
            this.drawCursor(canvas);
        }
        else
        {
            final Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);
            final Rect rect = new Rect(0, 0, w, h);
            canvas.drawRect(rect, blackPaint);
            if (this.rs.docPending)
            {
                // makes sure we redraw before loading
                this.rs.docPending = false;
                this.loadDoc(this.rs.pathName, this.rs.password);
            }
            else if (this.rs.docError)
            {
                final String errMsg = this.res.getString(ResourceHelper.getStringId("cer_msg_err_loading_file"));
                Utils.drawMsg(canvas, rect, errMsg);
            }
        }
    }
    
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
    {
        if (this.rs.docLoaded)
        {
            this.flingManager.start((int)velocityX, (int)velocityY, true);
            return true;
        }
        return false;
    }
    
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Switching on 0 when no document is loaded matches none of the cases, so every key falls
        // through to the default handling.
        switch (this.rs.docLoaded ? keyCode : 0)
        {
        case KeyEvent.KEYCODE_BACK:
            this.closeDoc(true);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // Arrow keys first try to move between visible links. Only when no link lies in that
            // direction does the view scroll by a full client width or height, followed by loading
            // whichever page became most visible.
            if (!this.activateLinkOnNonTouchEvent(-1, 0))
            {
                this.scrollDelta(-this.getClientWidth(), 0);
                this.syncVisiblePage();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (!this.activateLinkOnNonTouchEvent(1, 0))
            {
                this.scrollDelta(this.getClientWidth(), 0);
                this.syncVisiblePage();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
            if (!this.activateLinkOnNonTouchEvent(0, -1))
            {
                this.scrollDelta(0, -this.getClientHeight());
                this.syncVisiblePage();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (!this.activateLinkOnNonTouchEvent(0, 1))
            {
                this.scrollDelta(0, this.getClientHeight());
                this.syncVisiblePage();
            }
            return true;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Enter only marks the link pressed for feedback; navigation happens on key release in
            // onKeyUp.
            if (this.activeLink != -1)
            {
                this.activeLinkPressed = true;
                this.invalidate();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        // Releasing this key code stops accelerometer scrolling.
        if (keyCode == RenderView.KEYCODE_MAGIC)
        {
            this.stopSensing();
        }
        // Release of Enter or the center key follows the active link, pairing with the pressed
        // state set in onKeyDown.
        if (this.activeLink != -1 && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
        {
            this.activeLinkPressed = false;
            this.invalidate();
            this.goToLink(this.activeLink);
        }
        return super.onKeyUp(keyCode, event);
    }
    
    public void onLongPress(final MotionEvent e)
    {
        // do nothing
    }
    
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
    {
        // scrolling cancels any active link
        if (this.activeLink != -1)
        {
            this.activeLink = -1;
            this.activeLinkPressed = false;
            this.invalidate();
        }
        if (this.rs.docLoaded)
        {
            this.scrollDelta((int)distanceX, (int)distanceY);
        }
        return true;
    }
    
    /**
     * Compares the latest tilt with the neutral reading at most once every SENSOR_INTERVAL ms.
     * Beyond the threshold, it starts a fixed-speed fling along the dominant axis. For example, an
     * x change of 2.0 and a y change of 0.5 give dist_x = 120 and dist_y = 30. Since 120 > 37.5,
     * the fling is horizontal at -500, opposite to the x change.
     */
    public void onSensorChanged(final int sensor, final float[] values)
    {
        if (this.sensorManager != null)
        {
            if (sensor == SensorManager.SENSOR_ACCELEROMETER)
            {
                if (this.sensorInitial)
                {
                    this.sensorInitialX = values[0];
                    this.sensorInitialY = values[1];
                    this.sensorInitial = false;
                }
                this.sensorX = values[0];
                this.sensorY = values[1];
            }
            
            final long uptime = SystemClock.uptimeMillis();
            if (uptime - this.sensorLastGestureTime > SENSOR_INTERVAL)
            {
                this.sensorLastGestureTime = 0;
                if (Math.abs(this.sensorX - this.sensorInitialX) > SENSOR_THRESHLD
                    || Math.abs(this.sensorY - this.sensorInitialY) > SENSOR_THRESHLD)
                {
                    // has some orientation change on device
                    final int dist_x = (int)(SENSOR_EXPAND * (this.sensorX - this.sensorInitialX));
                    final int dist_y = (int)(SENSOR_EXPAND * (this.sensorY - this.sensorInitialY));
                    if (Math.abs(dist_x) > Math.abs(dist_y) * 1.25)
                    {
                        this.flingManager.start(-SENSOR_SPEED * (dist_x > 0 ? 1 : -1), 0, false);
                    }
                    else
                    {
                        this.flingManager.start(0, SENSOR_SPEED * (dist_y > 0 ? 1 : -1), false);
                    }
                }
                this.sensorLastGestureTime = uptime;
            }
        }
    }
    
    /**
     * When not selecting text, highlights the link under the finger as pressed. onSingleTapUp
     * later follows it only if the tap ends on that same link.
     */
    public void onShowPress(final MotionEvent e)
    {
        boolean invalidateNeeded = false;
        if (this.selectTextMode == STM_NONE)
        {
            final int link = this.getLinkFromEvent(e);
            if (link != this.activeLink)
            {
                this.activeLink = link;
                invalidateNeeded = true;
            }
            if (this.activeLink != -1)
            {
                this.activeLinkPressed = true;
                invalidateNeeded = true;
            }
        }
        if (invalidateNeeded)
        {
            this.invalidate();
        }
    }
    
    /**
     * Shows the toolbar unless an animation is running, refreshes the page label, and follows the
     * active link only when the tap lands on the same link.
     */
    public boolean onSingleTapUp(final MotionEvent e)
    {
        if (this.rs.rc != null)
        {
            if (this.getAnimation() == null)
            {
                this.toolbar.show(true);
            }
            if (this.pageNumCtrl != null)
            {
                this.updatePageToast(this.rs.rc.getMostVisiblePage(this.rs.scroll));
            }
        }
        if (this.activeLink != -1 && this.activeLink == this.getLinkFromEvent(e))
        {
            this.activeLinkPressed = false;
            this.invalidate();
            this.goToLink(this.activeLink);
        }
        return true;
    }
    
    public boolean onTouchEvent(final MotionEvent event)
    {
        // A touch-down during trackball selection switches to touch selection, and the same down
        // event then sets a fresh anchor below.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (this.selectTextMode == STM_TRACKBALL_POSITIONING || this.selectTextMode == STM_TRACKBALL_SELECTING)
            {
                this.selectTextMode = STM_TOUCH_SELECTING;
                this.invalidate();
            }
        }
        
        boolean result = false;
        // While touch selecting, every event is consumed here, so drags select text instead of
        // scrolling or zooming.
        if (this.selectTextMode == STM_TOUCH_SELECTING)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                final Point pagePt = this.getPagePoint(event);
                this.selectTextRect.left = this.selectTextRect.right = pagePt.x;
                this.selectTextRect.top = this.selectTextRect.bottom = pagePt.y;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                final Point pagePt = this.getPagePoint(event);
                this.selectTextRect.right = pagePt.x;
                this.selectTextRect.bottom = pagePt.y;
                this.invalidate();
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                this.finishSelectText();
            }
            result = true;
        }
        else
        {
            // We first try multitouch gesture
            result = this.multitouchGestureDetector.onTouchEvent(event);
            if (!result)
            {
                result = this.gestureDetector.onTouchEvent(event);
                if (this.rs.docLoaded && !this.rs.pageError)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        this.toolbar.show(false);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        final boolean showToolbarOnUp = false;
                        if (showToolbarOnUp && this.getAnimation() == null)
                        {
                            this.toolbar.show(true);
                        }
                        // After a drag ends, the page that became most visible is loaded in
                        // continuous mode.
                        this.syncVisiblePage();
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Trackball deltas are converted to pixels with the device precision. In trackball selection
     * they move the cursor end, clamped to the page's user rectangle; width and height are swapped
     * at 90 and 270 degrees because page x then runs along the page's height. The view scrolls
     * only when the cursor would leave the client area. Otherwise the trackball navigates links or
     * scrolls.
     */
    public boolean onTrackballEvent(final MotionEvent event)
    {
        if (this.rs.docLoaded)
        {
            final int xDistance = (int)(event.getX() * event.getXPrecision());
            final int yDistance = (int)(event.getY() * event.getYPrecision());
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if (this.selectTextMode == STM_TRACKBALL_POSITIONING || this.selectTextMode == STM_TRACKBALL_SELECTING)
                {
                    final Point screenPt = this.getScreenPoint(this.selectTextRect.right, this.selectTextRect.bottom);
                    screenPt.x += xDistance;
                    screenPt.y += yDistance;
                    final Point pagePt = this.getPagePoint(screenPt.x, screenPt.y); // the cursor point mapped to the page
                    final XYRect orgPageRect = this.rs.rc.getUserRect(this.rs.pageNum, true);
                    if (pagePt.x < 0)
                    {
                        pagePt.x = 0;
                    }
                    if (pagePt.y < 0)
                    {
                        pagePt.y = 0;
                    }
                    if (this.rs.rotation == 0 || this.rs.rotation == 180)
                    {
                        if (pagePt.x > orgPageRect.width)
                        {
                            pagePt.x = orgPageRect.width;
                        }
                        if (pagePt.y > orgPageRect.height)
                        {
                            pagePt.y = orgPageRect.height;
                        }
                    }
                    else
                    {
                        if (pagePt.x > orgPageRect.height)
                        {
                            pagePt.x = orgPageRect.height;
                        }
                        if (pagePt.y > orgPageRect.width)
                        {
                            pagePt.y = orgPageRect.width;
                        }
                    }
                    this.selectTextRect.right = pagePt.x;
                    this.selectTextRect.bottom = pagePt.y;
                    if (screenPt.x < 0 || screenPt.x > this.getClientWidth())
                    {
                        this.rs.scroll.x += xDistance;
                    }
                    if (screenPt.y < 0 || screenPt.y > this.getClientHeight())
                    {
                        this.rs.scroll.y += yDistance;
                    }
                    this.validate();
                    this.invalidate();
                    return true;
                }
                else
                {
                    if (this.activateLinkOnNonTouchEvent(event.getX(), event.getY()))
                    {
                        return true;
                    }
                    
                    // scroll the page
                    final int move = Math.min(this.getClientWidth(), this.getClientHeight()) / 20;
                    this.scrollDelta(xDistance * move, yDistance * move);
                    this.syncVisiblePage();
                    return true;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // The first press fixes the anchor at the current cursor position and starts
                // selecting; the second press copies the text and ends selection.
                if (this.selectTextMode == STM_TRACKBALL_POSITIONING)
                {
                    this.selectTextMode = STM_TRACKBALL_SELECTING;
                    // start text selection
                    this.selectTextRect.left = this.selectTextRect.right;
                    this.selectTextRect.top = this.selectTextRect.bottom;
                    this.invalidate();
                    return true;
                }
                else if (this.selectTextMode == STM_TRACKBALL_SELECTING)
                {
                    this.finishSelectText();
                    return true;
                }
            }
        }
        return super.onTrackballEvent(event);
    }
    
    /**
     * Zooms only when the visible page is already the loaded one; otherwise syncVisiblePage starts
     * loading that page and the zoom is dropped. Mode 1 is turned into the fit-width percentage,
     * while 0 passes through as whole page. The zoom is centered on the client center.
     */
    public void performZoom(int mode)
    {
        if (this.syncVisiblePage())
        {
            if (mode == 1)
            {
                mode = this.rs.rc.calcFitWidthZoomLevel();
            }
            this.calcView(this.rs.readMode, mode, null, new XYPoint(this.getClientWidth() / 2, this.getClientHeight() / 2));
            this.invalidate();
        }
    }
    
    /*
     * rotates the current page
     * @param deg positive for clockwise, negative for counterclockwise
     */
    public void rotate(final int deg)
    {
        // Keeps the angle in 0..359 as long as one step is smaller than 360 in magnitude, e.g. 270
        // + 180 = 450 becomes 90. onDraw sees the context's rotation differ and rebuilds it.
        this.rs.rotation += deg;
        if (this.rs.rotation < 0)
        {
            this.rs.rotation += 360;
        }
        else if (this.rs.rotation >= 360)
        {
            this.rs.rotation -= 360;
        }
        this.invalidate();
    }
    
    public void saveRecent()
    {
        // Skipped for a temp-file document that was never saved, since its path would not reopen.
        if (RecentDocuments.isSupported(this.ctx) && this.rs != null && this.rs.docLoaded && this.rs.rc != null
            && (this.rs.tempFile == null || this.rs.savedPathName != null))
        {
            final RecentDocuments.RecentDocumentInfo info = new RecentDocuments.RecentDocumentInfo();
            if (this.rs.savedPathName != null)
            {
                info.pathName = this.rs.savedPathName;
            }
            else
            {
                info.pathName = this.rs.pathName;
            }
            info.pageNum = this.rs.pageNum;
            info.readMode = this.rs.readMode;
            if (this.rs.readMode)
            {
                info.viewLevel = this.rs.readingLevel;
            }
            else
            {
                // Fit width is stored as the marker 1 rather than a percentage, so it is
                // recomputed on reopen.
                if (this.rs.rc != null && this.rs.zoomLevel == this.rs.rc.calcFitWidthZoomLevel())
                {
                    info.viewLevel = 1; // fit width
                }
                else
                {
                    info.viewLevel = this.rs.zoomLevel;
                }
            }
            info.startLineLoc = -1;
            final XYRect curRect = this.rs.rc.getDevRect(this.rs.pageNum, true);
            // Scroll is saved relative to the page's device origin, the same form calcView accepts
            // as loc.
            info.xScroll = this.rs.scroll.x - curRect.x;
            info.yScroll = this.rs.scroll.y - curRect.y;
            info.rotation = this.rs.rotation;
            RecentDocuments.add(this.ctx, info);
        }
    }
    
    /*
     * scrolls the page
     * @param dx the x distance to scroll
     * @param dy the y distance to scroll
     * @return whether we had to scroll at all (& not just page)
     */
    public boolean scrollDelta(final int dx, final int dy)
    {
        final long timeNow = System.currentTimeMillis();
        // Deltas arriving within a second of a page turn are thrown away, and any fling is stopped
        // so it cannot turn a second page.
        if (timeNow < this.ignoreScrollUntilTime)
        {
            this.flingManager.stop();
            return false;
        }
        final XYPoint oldScroll = new XYPoint(this.rs.scroll);
        this.rs.scroll.x += dx;
        this.rs.scroll.y += dy;
        this.validate();
        
        /* if done scrolling at a page, try to advance pages */
        if (oldScroll.x == this.rs.scroll.x && oldScroll.y == this.rs.scroll.y)
        {
            if (!this.rs.continuousMode)
            {
                // swallow events for a while after a page turn
                if (timeNow - this.lastYScrollTime > 1000)
                {
                    int newPageNum = -1;
                    // Only a mostly vertical push turns pages. For example, at the bottom of page
                    // 3 of 10 with dy = 800 it goes to page 4; upward pushes stop at page 1 and
                    // downward at the last page.
                    if (Math.abs(dy) > Math.abs(dx))
                    {
                        if (dy >= 0 && this.rs.pageNum < this.getNumPages())
                        {
                            newPageNum = this.rs.pageNum + 1;
                        }
                        else if (dy < 0 && this.rs.pageNum > 1)
                        {
                            newPageNum = this.rs.pageNum - 1;
                        }
                    }
                    if (newPageNum != -1)
                    {
                        this.gotoPage(newPageNum, null, false, false);
                        this.ignoreScrollUntilTime = timeNow + 1000;
                    }
                }
            }
            else
            {
                this.syncVisiblePage();
            }
            return false;
        }
        else
        {
            this.postInvalidate();
            // While scrolling across pages, only the label or toast updates; loading the new page
            // is left to syncVisiblePage.
            final int mostVisiblePage = this.rs.rc.getMostVisiblePage(this.rs.scroll);
            if (mostVisiblePage != this.getPageNum())
            {
                this.updatePageToast(mostVisiblePage);
            }
            
            /*
             * Swallow events when scrolling occurs. This is a kludge
             * to stop a swipe-scroll-flick-release from doing a
             * double page turn because this method got sent in an
             * extra event.
             */
            if (oldScroll.y != this.rs.scroll.y)
            {
                this.lastYScrollTime = timeNow;
            }
            return true;
        }
    }
    
    /**
     * Wires the find bar. Previous and next stay disabled until the query box holds text,
     * re-checked on each key release. Enter or a click in the box searches forward, or backward
     * with Shift; a click that follows a long click is ignored once. Searching waits until the
     * page is blocked, otherwise a wait message is shown. Back in any find control closes the bar
     * and stops the search.
     */
    public void setFindbar(final Findbar findbar)
    {
        if (findbar != null)
        {
            this.findbar = findbar;
            this.findbar.prevControl.setEnabled(false);
            this.findbar.nextControl.setEnabled(false);
            this.findbar.findControl.setOnClickListener(new OnClickListener()
            {
                public void onClick(final View v)
                {
                    if (RenderView.this.findbar.isLongClicked())
                    {
                        RenderView.this.findbar.updateLongClicked(false);
                    }
                    else if (RenderView.this.findbar.isShiftPressed())
                    {
                        if (RenderView.this.findbar.prevControl.isEnabled())
                        {
                            RenderView.this.findbar.prevControl.performClick();
                        }
                    }
                    else
                    {
                        if (RenderView.this.findbar.nextControl.isEnabled())
                        {
                            RenderView.this.findbar.nextControl.performClick();
                        }
                    }
                }
            });
            this.findbar.findControl.setOnLongClickListener(new OnLongClickListener()
            {
                public boolean onLongClick(final View v)
                {
                    RenderView.this.findbar.updateLongClicked(true);
                    return false;
                }
            });
            this.findbar.findControl.setOnKeyListener(new OnKeyListener()
            {
                public boolean onKey(final View v, final int keyCode, final KeyEvent event)
                {
                    RenderView.this.findbar.updateShiftPressed(event.isShiftPressed());
                    boolean find = false;
                    // With the suggestion popup open, Enter accepts the completion and closes the
                    // popup before searching.
                    if (RenderView.this.findbar.findControl.isPopupShowing())
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                            case KeyEvent.KEYCODE_ENTER:
                                RenderView.this.findbar.findControl.performCompletion();
                                RenderView.this.findbar.findControl.dismissDropDown();
                                find = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            switch (keyCode)
                            {
                            case KeyEvent.KEYCODE_ENTER:
                                find = true;
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                RenderView.this.findbar.closeControl.performClick();
                                return true;
                                
                            default:
                                // The '|' character is swallowed and never reaches the query box.
                                if (event.getUnicodeChar() == '|')
                                {
                                    return true;
                                }
                            }
                        }
                        else if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            final boolean enabled = RenderView.this.findbar.findControl.getText().toString() != null
                                && RenderView.this.findbar.findControl.getText().toString().length() > 0;
                            RenderView.this.findbar.prevControl.setEnabled(enabled);
                            RenderView.this.findbar.nextControl.setEnabled(enabled);
                        }
                    }
                    if (find)
                    {
                        if (event.isShiftPressed())
                        {
                            if (RenderView.this.findbar.prevControl.isEnabled())
                            {
                                RenderView.this.findbar.prevControl.performClick();
                            }
                        }
                        else
                        {
                            if (RenderView.this.findbar.nextControl.isEnabled())
                            {
                                RenderView.this.findbar.nextControl.performClick();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            
            this.findbar.prevControl.setOnClickListener(new OnClickListener()
            {
                public void onClick(final View v)
                {
                    if (RenderView.this.rs.pageBlocked)
                    {
                        final String query = RenderView.this.findbar.findControl.getText().toString();
                        RenderView.this.findbar.addRecent(query);
                        RenderView.this.findManager.findPrev(query);
                    }
                    else
                    {
                        Utils.showWaitPageLoad(RenderView.this.ctx);
                    }
                }
            });
            this.findbar.prevControl.setOnKeyListener(new OnKeyListener()
            {
                public boolean onKey(final View v, final int keyCode, final KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        RenderView.this.findbar.closeControl.performClick();
                        return true;
                    }
                    return false;
                }
            });
            
            this.findbar.nextControl.setOnClickListener(new OnClickListener()
            {
                public void onClick(final View v)
                {
                    if (RenderView.this.rs.pageBlocked)
                    {
                        final String inputedQuery = RenderView.this.findbar.findControl.getText().toString();
                        RenderView.this.findbar.addRecent(inputedQuery);
                        RenderView.this.findManager.findNext(inputedQuery);
                    }
                    else
                    {
                        Utils.showWaitPageLoad(RenderView.this.ctx);
                    }
                }
            });
            this.findbar.nextControl.setOnKeyListener(new OnKeyListener()
            {
                public boolean onKey(final View v, final int keyCode, final KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        RenderView.this.findbar.closeControl.performClick();
                        return true;
                    }
                    return false;
                }
            });
            
            this.findbar.closeControl.setOnClickListener(new OnClickListener()
            {
                public void onClick(final View v)
                {
                    RenderView.this.findbar.show(false);
                    RenderView.this.findManager.stop();
                }
            });
            this.findbar.closeControl.setOnKeyListener(new OnKeyListener()
            {
                public boolean onKey(final View v, final int keyCode, final KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        RenderView.this.findbar.closeControl.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }
    }
    
    /**
     * Starts with the label hidden. The Handler is created on the calling thread, so this must be
     * called from the UI thread that owns the label.
     */
    public void setPageNumControl(final TextView textView)
    {
        if (textView != null)
        {
            textView.setVisibility(View.GONE);
            this.pageNumCtrl = textView;
            this.pnch = new PageNumControlHandler();
        }
    }
    
    public void setReadMode(final boolean readMode)
    {
        // Keeps the level last used in the target mode and lets calcView apply the mode-change
        // anchoring.
        this.calcView(readMode, readMode ? this.rs.readingLevel : this.rs.zoomLevel, null, null);
        this.invalidate();
    }
    
    public void setToolbar(final Toolbar toolbar)
    {
        this.toolbar = toolbar;
        // Each zoom button also re-shows the toolbar before stepping one level.
        this.toolbar.zoomControls.setOnZoomInClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                RenderView.this.toolbar.show(true);
                RenderView.this.zoomIn();
            }
        });
        this.toolbar.zoomControls.setOnZoomOutClickListener(new OnClickListener()
        {
            public void onClick(final View v)
            {
                RenderView.this.toolbar.show(true);
                RenderView.this.zoomOut();
            }
        });
    }
    
    /**
     * Enters trackball positioning with the cursor at the page point under the client center. The
     * anchor (left/top) is set only when the trackball is pressed. Any link highlight is cleared
     * so trackball moves go to the cursor.
     */
    public void startSelectText()
    {
        this.selectTextMode = STM_TRACKBALL_POSITIONING;
        final Point pt = this.getPagePoint(this.getClientWidth() / 2, this.getClientHeight() / 2);
        this.selectTextRect.right = pt.x;
        this.selectTextRect.bottom = pt.y;
        this.activeLink = -1;
        this.invalidate();
    }
    
    /*
     * ensures whichever page is visible is also loaded, return false
     * if page not loaded.
     */
    public boolean syncVisiblePage()
    {
        // Only continuous mode can show a page other than the loaded one, so single-page mode
        // always returns true. A mismatch starts loading that page and returns false.
        if (this.rs.continuousMode)
        {
            final int mostVisible = this.rs.rc.getMostVisiblePage(this.rs.scroll);
            if (mostVisible != this.getPageNum())
            {
                this.gotoPage(mostVisible, null, false, false);
                return false;
            }
        }
        return true;
    }
    
    public void zoomIn()
    {
        // zoomIn and zoomOut step to the next level in their direction and do nothing at either
        // end of the list.
        final int newMode = this.getNewViewLevel(-1, true);
        if (newMode != -1)
        {
            this.performZoom(newMode);
        }
    }
    
    public void zoomOut()
    {
        final int newMode = this.getNewViewLevel(-1, false);
        if (newMode != -1)
        {
            this.performZoom(newMode);
        }
    }
    
    public void zoomQuick()
    {
        // Jumps straight to the fixed level 7500 instead of stepping, still subject to the
        // visible-page check in performZoom.
        this.performZoom(7500);
    }
}
