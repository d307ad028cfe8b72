/*
 * Turns the pages of a PDF document into pixels for a scrolling Android view, with or without
 * reflow. It keeps two screen-sized bitmaps. drawPages copies the part of the last image that is
 * still valid into the other bitmap and records the strips that are now stale. It paints the
 * background, page paper and borders into those strips, then starts a worker thread (run) that
 * draws the current page's objects into the same strips. A caller first chooses the page and
 * resolution with calcPage or calcReflow, then calls drawPages. drawPages stops any running render
 * before it changes the shared scroll, buffer and clip state. Page sizes are read lazily and
 * cached in pageRects in user space (hUserDPI) and scaled to device space (hDevDPI) on demand.
 */
package com.qo.android.am.pdflib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.qo.android.am.pdflib.app.Utils;
import com.qo.android.am.pdflib.blocker.CharObj;
import com.qo.android.am.pdflib.blocker.ImageColl;
import com.qo.android.am.pdflib.blocker.PathColl;
import com.qo.android.am.pdflib.blocker.ReflowBlockObj;
import com.qo.android.am.pdflib.blocker.ReflowTextLineObj;
import com.qo.android.am.pdflib.blocker.TextLineObj;
import com.qo.android.am.pdflib.blocker.WordObj;
import com.qo.android.am.pdflib.pdf.BadPageNumException;
import com.qo.android.am.pdflib.pdf.CpdfRender;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Instances are not thread-safe beyond drawPages being synchronized: run() reads scroll, c, bm,
 * clipAreas and lastNumObjs without locking, so every caller that changes them must call stop()
 * first, as drawPages, reset and recycle do.
 */
public class RenderContext implements Runnable {
	// State constants

	// the output device resolution
	public int screenRes;

	// The device horizontal DPI (varies according to current zoom level mode
	// magnification)
	public int hDevDPI;

	// The device vertical DPI (varies according to current zoom level mode
	// magnification)
	public int vDevDPI;

	// The user DPI
	public int vUserDPI;

	/**
	 * User space measures pages at these DPIs; every device size is a user size times hDevDPI
	 * divided by hUserDPI (or the vertical pair).
	 */
	public int hUserDPI;

	// keep track of the width of the scroll bars while we're drawing
	public int scrollBarWH;

	/**
	 * Zoom values are percentages times ZOOMSCALE: calcDPI turns a zoom of 100 * ZOOMSCALE (10000)
	 * into a device DPI equal to screenRes.
	 */
	public static final int ZOOMSCALE = 100;

	/**
	 * run() checks this limit before each object only when progressive is set, and then remembers
	 * the index it reached in lastNumObjs.
	 */
	public static final int PROGRESSIVETIME = 500; // milliseconds to render
													// before showing an
													// incomplete page in
													// progressive mode

	private static final int PAGEPAD = 5; // number of pixels padding between
											// pages

	public static final int IMAGESCROLLAMOUNT = 20;

	// current scroll position, in device space pixels from the top left of the
	// first document page
	private XYPoint scroll = new XYPoint();

	// range to scroll within (in device space pixels)
	private XYPoint scrollRange = new XYPoint();

	/**
	 * Both buffer bitmaps are created at this size, and all clip areas and validRect are kept
	 * inside it.
	 */
	private int screenWidth, screenHeight;

	/**
	 * View rotation in degrees; only 0, 90, 180 and 270 select a drawing transform, and
	 * getUserRect swaps width and height for 90 and 270.
	 */
	private int rotation;

	private boolean continuousMode; // flag set if we are in continuous mode

	/**
	 * Index of the first object the next run() renders: 0 means start from the beginning, and a
	 * nonzero value resumes a progressive render or marks a finished one.
	 */
	private int lastNumObjs; // number of objects last rendered (progressive
								// mode)

	private int lastPageNum; // last current page

	/**
	 * Set by calcPage or calcReflow; it is the only page whose content run() draws, and the page
	 * that getDevRect treats as the reflowed one.
	 */
	private int curPageNum; // current page being rendered (point of interest)

	/**
	 * Compared with hDevDPI in drawPages to detect a zoom change; 0 means nothing has been drawn
	 * yet, so no zoom preview is built.
	 */
	private int lastDevDPI; // last device horz DPI

	/**
	 * Stored in screen coordinates (already shifted by -scroll) because it is the source rectangle
	 * for scaling the on-screen image when the zoom changes.
	 */
	private XYRect lastDevRect; // last device rectangle of the current page

	/**
	 * A zoom preview is never built when either this or readMode is set, because reflowed layout
	 * does not scale with the page rectangle.
	 */
	private boolean lastReadMode; // last render mode

	/**
	 * Switches getDevRect, getScrollRange, drawPaper and run() from page layout to the reflowed
	 * line layout in lineLocs.
	 */
	public boolean readMode; // we're doing a reflow

	/**
	 * Never smaller than the screen height less two paddings after calcReflow; getDevRect falls
	 * back to screenHeight when it is 0.
	 */
	private int curPageReflowHeight; // the height of the current page if we're
										// in reflow mode

	private boolean progressive; // progessive mode flag

	// variables for rendering
	private boolean cancelled; // cancelled flag (declare here to facilitate
								// interrupt)

	private Thread renderThread; // thread for rendering (so we can stop it
									// when necessary)

	public Canvas c; // the canvas we're rendering to

	/**
	 * Shared with every render object through RenderComps; run() also sets its color to draw block
	 * backgrounds, so its color is not stable between calls.
	 */
	public Paint p;

	/**
	 * Always the bitmap behind c; copyArea swaps both together, and drawPages blits this bitmap to
	 * the caller's canvas.
	 */
	public Bitmap bm;

	/**
	 * Each canvas wraps the bitmap with the same number; one is the front (c) and the other is the
	 * target of the next scroll copy or zoom preview.
	 */
	private Canvas canvas1, canvas2; // bitmap double buffering for background
										// redraw optimizations

	private Bitmap bitmap1, bitmap2;

	/**
	 * Points at whichever of bitmap1 or bitmap2 is not bm; drawPages draws it over bm, clipped to
	 * the current page, until run() finishes without being cancelled.
	 */
	private Bitmap bmZoom; // the previous rendering scaled to the new zoom
							// level, shown until rendering catches up

	private PDFObserver pdfObserver;

	/**
	 * Source of page sizes, page objects, reflow blocks and cached page bitmaps; recycle sets it
	 * to null, so the context is unusable afterwards.
	 */
	private CpdfRender pdfRender;

	/**
	 * Fetched once in the constructor and passed to every render() call alongside the per-render
	 * RenderComps.
	 */
	private RenderComps glyphRenderComps;

	/**
	 * The default size comes from page 1 and stands in for pages whose real size has not been
	 * read; the maximum only grows, through the constructor's sampling and getUserRect.
	 */
	private int defPageWidth, maxPageWidth; // the next 2 lines track the
											// default page width and maximum
											// page width for all pages

	private int defPageHeight, maxPageHeight; // the next 2 lines track the
												// default page height and
												// maximum page height for all
												// pages

	private int numPages; // total number of pages in the document

	/**
	 * Indexed by page number from 1 to numPages; slot 0 is never filled, so page 1 finds no
	 * predecessor and starts at y = 0.
	 */
	private XYRect pageRects[]; // the array of pre-computed user rectangle
								// parameters for each page

	// line locations of the current reflowed page
	public Vector<LineLocation> lineLocs;

	// optimizers to cut down on work we need to do when scrolling
	private XYRect validRect = new XYRect(); // the region of the buffer which
												// already holds valid rendering

	private Vector<XYRect> clipAreas = new Vector<>(); // the region which still
														// needs to be cleared
														// (in device space),
														// not covered by
														// validRect, and outside
														// the scroll area

	/**
	 * constructor: create a new render context for new PDF file
	 */
	public RenderContext(PDFObserver pdfObserver, CpdfRender pdfRender, int screenWidth, int screenHeight, int scrollBarWH, int rotation, boolean continuousMode) {
		// These resolutions feed every DPI conversion below; the user DPIs are fixed for the
		// object's lifetime.
		this.screenRes = 185;
		this.pdfObserver = pdfObserver;
		this.pdfRender = pdfRender;

		this.vUserDPI = 300;
		this.hUserDPI = 300;
		this.scrollBarWH = scrollBarWH;
		// The screen size and scroll bar width must be set before reset(true) runs, because reset
		// builds its full-screen clip area from them.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.rotation = rotation;

		this.continuousMode = continuousMode;

		// start with clear page
		reset(true);

		// create the double buffer bitmaps
		bitmap1 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		// RGB_565 has no alpha, so drawBackground and drawPaper always paint an opaque color
		// before anything else appears in a region.
		bitmap2 = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		// Rendering starts in bitmap1; copyArea alternates between the two buffers on every
		// scroll.
		bm = bitmap1;
		canvas1 = new Canvas(bitmap1);
		canvas2 = new Canvas(bitmap2);

		// default canvas is the first buffer
		c = canvas1;

		// create the main paint object used for rendering
		p = new Paint();
		// Anti-aliasing and bitmap filtering on this shared paint apply to all page objects that
		// render through RenderComps.
		p.setAntiAlias(true);
		p.setFilterBitmap(true);

		// pre-collect the page paper sizes (for speed)
		numPages = pdfRender.getCachedNumPages();
		// One extra slot lets page numbers index the array directly.
		pageRects = new XYRect[numPages + 1];
		XYRect pageRect;
		// Reading page 1 with readRealSize caches its rectangle and fixes the default size used
		// for all pages not yet read.
		pageRect = getUserRect(1, true);
		defPageWidth = maxPageWidth = pageRect.width;
		defPageHeight = maxPageHeight = pageRect.height;
		// Only pages 2 to 5 are sampled to seed the maximum size; larger pages found later raise
		// maxPageWidth and maxPageHeight in getUserRect and invalidate the scroll range.
		for (int i = 2; i <= 5 && i <= numPages; i++) {
			// get the page rectangle for this page
			pageRect = getUserRect(i, true);

			// update the maximum page width and height if necessary
			if (pageRect.width > maxPageWidth) {
				maxPageWidth = pageRect.width;
			}
			if (pageRect.height > maxPageHeight) {
				maxPageHeight = pageRect.height;
			}
		}

		// Get the Glyph Render Objects
		glyphRenderComps = pdfRender.getGlyphRenderComps();
	} // RenderContext (full)

	/**
	 * convert a zoom mode (0 = whole page, 1 = fit width) or zoom percentage into a device DPI
	 */
	private int calcDPI(int viewMode) {
		// 0 and 1 are reserved mode codes, so any other value is taken as a zoom already
		// multiplied by ZOOMSCALE.
		int zoom;
		if (viewMode == 0) {
			zoom = calcWholePageZoomLevel();
		} else if (viewMode == 1) {
			zoom = calcFitWidthZoomLevel();
		} else {
			zoom = viewMode;
		}

		// Example: with screenRes 185, a zoom of 2988 gives 2988 * 185 / 10000 = 55 device DPI
		// (integer division truncates); a zoom of 10000 gives 185.
		return (zoom * screenRes / (100 * ZOOMSCALE));
	} // calcDPI

	/**
	 * copy an area on the screen to another area in the opposite offscreen buffer. This is the fast part that lets us pay only the penalty for scrolling around rather than re-rendering each time.
	 *
	 * @return always true
	 */
	private boolean copyArea(XYRect srcRect, // The rectangle in the current
												// buffer to be copied
			int xAmount, // The horizontal offset in bitmap
			int yAmount) { // The vertical offset in bitmap

		// offset the output to point to where we'll blit the area we'll be
		// copying
		Rect rtDst = srcRect.getRect();
		// rtDst is where the valid area lands after the move, and it limits the blit so that only
		// still-valid pixels are copied.
		rtDst.offset(xAmount, yAmount);

		// The copy always goes from the front bitmap into the back one, and the back one then
		// becomes the front; drawing a bitmap onto its own canvas would overwrite source pixels
		// still to be read.
		if (c == canvas1) {
			// Save the current Canvas state
			canvas2.save();

			// constrain the blit to the intersected rect
			canvas2.clipRect(rtDst);

			// blit the scrolled area in the offscreen bitmap
			canvas2.drawBitmap(bitmap1, xAmount, yAmount, null);

			// direct blitting to the new offscreen buffer
			c = canvas2;
			// Pixels of the new front buffer outside rtDst keep stale content from an earlier
			// frame, which is why scroll() must list them in clipAreas for repainting.
			bm = bitmap2;

			// Restore the Canvas state
			canvas2.restore();
		} else {
			// Save the current Canvas state
			canvas1.save();

			// constrain the blit to the intersected rect
			canvas1.clipRect(rtDst);

			// blit the scrolled area in the offscreen bitmap
			canvas1.drawBitmap(bitmap2, xAmount, yAmount, null);

			// direct blitting to the new offscreen buffer
			c = canvas1;
			bm = bitmap1;

			// Restore the Canvas state
			canvas1.restore();
		}

		// Callers ignore the result.
		return true;
	} // copy_area

	/**
	 * draw the background behind the pages as marked by the clip areas
	 */
	private void drawBackground() {
		// Clip areas are in screen coordinates, so the gray fill is applied before any scroll
		// translation.
		for (Enumeration<XYRect> e = clipAreas.elements(); e.hasMoreElements();) {
			c.save();

			XYRect rect = e.nextElement();
			c.clipRect(rect.getRect());

			c.drawColor(Color.GRAY);

			c.restore();
		} // for each clip area
	} // drawBackground

	/**
	 * draw a border around the page
	 */
	private void drawBorder(XYRect pageRect, // the page's rectangle in device
												// pixels
			boolean activePg) // true if we're drawing the active (center) page
	{
		// create generic drawing paint
		Paint myPaint = new Paint();

		// select the paint color
		myPaint.setColor(activePg ? Color.BLACK : Color.DKGRAY);

		// draw the border around the page in each clip area
		for (Enumeration<XYRect> e = clipAreas.elements(); e.hasMoreElements();) {
			// Save the current Canvas state
			c.save();

			// Each border is drawn once per stale region and clipped to it, so areas that are
			// still valid are never drawn over.
			XYRect rect = e.nextElement();
			c.clipRect(rect.getRect());

			// translate to the user's view position.
			c.translate(-scroll.x, -scroll.y);

			// pageRect is in document device space; the translate above maps it to screen space.
			int rightX = pageRect.x + pageRect.width;
			int bottomY = pageRect.y + pageRect.height;

			c.drawLine(pageRect.x, pageRect.y, rightX, pageRect.y, myPaint);
			c.drawLine(rightX, pageRect.y, rightX, bottomY, myPaint);
			c.drawLine(pageRect.x, bottomY, rightX, bottomY, myPaint);
			c.drawLine(pageRect.x, pageRect.y, pageRect.x, bottomY, myPaint);

			// Restore the Canvas state
			c.restore();
		} // for each clip area
	} // drawBorder

	/**
	 * draw the paper with the correct background color based on what page number and area to draw into.
	 */
	private void drawPaper(XYRect pageRect, // the page's rectangle in device
											// pixels
			int pageNum, // page number being drawn in rect
			boolean activePg, // true if we're drawing the active (center) page
			String coverText) // draw this text in the center
	{
		// setup drawing
		Paint myPaint = new Paint();
		// Non-active pages are painted light gray and only the active page gets content; the
		// shadow layer draws a drop shadow below each sheet.
		myPaint.setColor(activePg ? Color.WHITE : Color.LTGRAY);
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setShadowLayer(3.0f, 0.0f, 3.0f, Color.DKGRAY);

		// setup paint to display bitmap
		Paint bitmapPaint = new Paint();
		// Filtering stays off unless drawWithPageBitmap() is true below, so a scaled page bitmap
		// is drawn without smoothing by default.
		bitmapPaint.setFilterBitmap(false);

		for (Enumeration<XYRect> e = clipAreas.elements(); e.hasMoreElements();) {
			// Save the current Canvas state
			c.save();

			XYRect rect = e.nextElement();
			c.clipRect(rect.getRect());

			// translate to the user's view position.
			c.translate(-scroll.x, -scroll.y);

			// draw paper
			c.drawRect(pageRect.getRect(), myPaint);

			// For Active page
			if (activePg) {
				// Cover text replaces page content, and in read mode the paper is left blank,
				// because run() draws the reflowed lines itself.
				if (coverText != null) {
					// draw cover texts in the center of the page
					Utils.drawMsg(c, pageRect.getRect(), coverText);
				} else if (!readMode) {
					// The cached page bitmap, if any, serves as a fast preview under the vector
					// objects that run() draws later into the same area.
					RenderComps myRenderComps = pdfRender.getPageRenderComps(pageNum);
					Vector pageVector = pdfRender.getObjs(pageNum);
					Bitmap pageBitmap = null;
					// Bitmap handling
					if (myRenderComps != null) {
						pageBitmap = myRenderComps.bitmap;
					}

					// The bitmap is drawn when the renderer asks for it, when it is at least as
					// wide as the page on screen, or when the page has more than 400 objects.
					if (pageBitmap != null) {
						// Condition to Check whether to Draw With Bitmap
						if (pdfRender.drawWithPageBitmap() || (myRenderComps.bitmap.getWidth() >= pageRect.width || pageVector.size() > 400)) {
							// Restore the Canvas state
							c.restore();

							// Save the current Canvas state
							c.save();

							// constrain the blit to the intersected rect
							c.clipRect(rect.getRect());

							// Initialize the DST rectangle for the Bitmap
							RectF dstRectF = null;

							// Handle Bitmap based on Rotation
							if (rotation == 0) {
								// assign the destination rectangle
								dstRectF = new RectF(0, 0, pageRect.width, pageRect.height);

								// position underneath for bitmap draw
								int transX = pageRect.x - scroll.x;
								// The restore and save above drop the scroll translation but keep
								// the clip, so this translation is computed in screen space,
								// including the scroll offset.
								int transY = pageRect.y - scroll.y;

								// do underlying translation
								c.translate(transX, transY);
							} else if (rotation == 90) {
								// assign the destination rectangle
								dstRectF = new RectF(0, 0, pageRect.height, pageRect.width);

								// position underneath for bitmap draw
								int transX = pageRect.x + pageRect.width - scroll.x;
								// For 90 degrees the origin moves to the page's top-right corner;
								// after rotating, the unrotated page's width runs down the screen,
								// so dstRectF uses height by width.
								int transY = pageRect.y - scroll.y;

								// do underlying translation
								c.translate(transX, transY);

								// do the rotation
								c.rotate(90);
							} else if (rotation == 180) {
								// assign the destination rectangle
								dstRectF = new RectF(0, 0, pageRect.width, pageRect.height);

								// position underneath for bitmap draw
								int transX = pageRect.x + pageRect.width - scroll.x;
								// For 180 degrees the origin moves to the bottom-right corner, so
								// the bitmap, drawn after a half turn, covers the page exactly.
								int transY = pageRect.y + pageRect.height - scroll.y;

								// do underlying translation
								c.translate(transX, transY);

								// do the rotation
								c.rotate(180);
							} else if (rotation == 270) {
								// assign the destination rectangle
								dstRectF = new RectF(0, 0, pageRect.height, pageRect.width);

								// position underneath for bitmap draw
								int transX = pageRect.x - scroll.x;
								// For 270 degrees the origin moves to the bottom-left corner, and
								// the rotated x axis points up the screen.
								int transY = pageRect.y + pageRect.height - scroll.y;

								// do underlying translation
								c.translate(transX, transY);

								// do the rotation
								c.rotate(270);
							}

							// assign the source rectangle
							RectF srcRectF = new RectF(0, 0, myRenderComps.bitmap.getWidth(), myRenderComps.bitmap.getHeight());

							// setup the transform matrix to compute the blit
							// to incorporate rotation
							Matrix matrix = new Matrix();
							// FILL scales each axis on its own, so a bitmap whose aspect ratio
							// differs from the page is stretched to cover it exactly.
							matrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.FILL);

							if (pdfRender.drawWithPageBitmap()) {
								// Set smooth filtering
								bitmapPaint.setFilterBitmap(true);
								// Set Antialias
								bitmapPaint.setAntiAlias(true);
							}

							// draw bitmap using the transformation matrix
							c.drawBitmap(myRenderComps.bitmap, matrix, bitmapPaint);
						}
					} // not empty bitmap
				}
			}
			// Balances the save at the top of the loop; the inner restore and save pair above
			// leaves the stack depth unchanged.
			c.restore();
		} // for each clip area
	} // drawPaper

	/**
	 * mark the scroll range as invalid so it gets recomputed
	 */
	private void invalidateScrollRange() {
		// Zero in either component makes getScrollRange recompute both components on its next
		// call.
		scrollRange.x = scrollRange.y = 0;
	} // invalidateScrollRange

	/**
	 * scroll on either X or Y without re-drawing the part of the page already displayed on the screen
	 */
	private void scroll(int xAmount, int yAmount) {
		// degenerate case: nothing moved or nothing valid to keep
		if ((xAmount == 0 && yAmount == 0) || validRect.width == 0 || validRect.height == 0) {
			// With no valid pixels, nothing can be reused, and the clip list built by reset or
			// earlier scrolls stays as it is.
			return;
		}

		// do the scrolling
		XYRect docRect, windowRect;

		// to be used by the clip functions for moving the clip areas.
		windowRect = new XYRect(0, 0, screenWidth, screenHeight);

		// If Valid rectangle is available
		if (!(validRect.width == 0 || validRect.height == 0)) {
			// After the copy, validRect is moved with its content and cut to the window, so it
			// again describes the valid pixels of the new front buffer.
			copyArea(validRect, xAmount, yAmount);
			validRect.translate(xAmount, yAmount);
			// Example: screen 480x800, scrolling down by 100 gives yAmount -100, and validRect
			// (0,0,480,800) becomes (0,-100,480,800), then (0,0,480,700) after the intersection.
			validRect.intersect(windowRect);
		}

		// now, we have valid rect used by all the screen
		if ((validRect.x == 0 && validRect.y == 0)) {
			// if the valid area is completely visible
			clipAreas.removeAllElements();
			// In this case the valid area touches the top-left corner: it is stale to its right
			// and below it. In the example above only the bottom strip (0,700,480,100) is added.
			if (validRect.width < screenWidth) {
				// find area to the right of valid area
				clipAreas.addElement(new XYRect(validRect.width, 0, screenWidth - validRect.width, validRect.height));
			}
			if (validRect.height < screenHeight) {
				// find area below under the valid area
				clipAreas.addElement(new XYRect(0, validRect.height, screenWidth, screenHeight - validRect.height));
			}
		} else if (validRect.x > 0 && validRect.y == 0 && validRect.x + validRect.width == screenWidth) {
			// Here the valid area touches the top-right corner: the strip to its left and
			// everything below it need repainting.
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth) {
				// find area to the left of valid area
				clipAreas.addElement(new XYRect(0, 0, screenWidth - validRect.width, validRect.height));
			}
			if (validRect.height < screenHeight) {
				// find area below under the valid area
				clipAreas.addElement(new XYRect(0, validRect.height, screenWidth, screenHeight - validRect.height));
			}
		} else if (validRect.x > 0 && validRect.y > 0 && validRect.x + validRect.width == screenWidth && validRect.y + validRect.height == screenHeight) {
			// Here the valid area touches the bottom-right corner: the strip to its left and
			// everything above it need repainting.
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth) {
				// find area to the left of valid area
				clipAreas.addElement(new XYRect(0, validRect.y, screenWidth - validRect.width, validRect.height));
			}
			if (validRect.height < screenHeight) {
				// find area above the valid area
				clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight - validRect.height));
			}
		} else if (validRect.x == 0 && validRect.y > 0 && validRect.y + validRect.height == screenHeight) {
			// Here the valid area touches the bottom-left corner: the strip to its right and
			// everything above it need repainting.
			clipAreas.removeAllElements();
			if (validRect.width < screenWidth) {
				// find area to the right of valid area
				clipAreas.addElement(new XYRect(validRect.width, validRect.y, screenWidth - validRect.width, validRect.height));
			}
			if (validRect.height < screenHeight) {
				// find area above the valid area
				clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight - validRect.height));
			}
		} else {
			// Any other shape keeps the existing clip areas, moves them with the content, cuts
			// them to the window, and adds the newly exposed edge strips.
			for (Enumeration<XYRect> e = clipAreas.elements(); e.hasMoreElements();) {
				docRect = e.nextElement();
				docRect.translate(xAmount, yAmount);
				docRect.intersect(windowRect);
			}

			// finally, fill in the growing blank area on the opposite side of
			// the scrolling
			if (xAmount < 0) {
				// A negative amount means the content moved left or up, which exposes a strip of
				// that width on the right or bottom edge.
				clipAreas.addElement(new XYRect(screenWidth + xAmount, 0, -xAmount, screenHeight));
			} else if (xAmount > 0) {
				clipAreas.addElement(new XYRect(0, 0, xAmount, screenHeight));
			}
			if (yAmount < 0) {
				clipAreas.addElement(new XYRect(0, screenHeight + yAmount, screenWidth, -yAmount));
			} else if (yAmount > 0) {
				clipAreas.addElement(new XYRect(0, 0, screenWidth, yAmount));
			}
		}
	} // scroll

	/**
	 * start ourselves up as a new thread with normal priority
	 */
	private void start() {
		// reset cancelled flag
		cancelled = false;

		// start the thread
		renderThread = new Thread(this);
		// A new thread is created for each render; stop() must have cleared the previous one, or
		// the old thread would keep drawing into the same canvas.
		renderThread.setPriority(Thread.NORM_PRIORITY);
		renderThread.start();
	}

	/**
	 * stop ourselves if we're rendering
	 */
	private void stop() {
		// cancelled is checked by run() between clip areas, objects and reflow lines, so join()
		// waits at most for the object being drawn at that moment.
		if (renderThread != null) {
			cancelled = true;
			try {
				renderThread.join();
			} catch (InterruptedException ie) {
			} catch (NullPointerException ne) {
			}

			// Cleared here as well as at the end of run(), so isRendering() is false once stop()
			// returns.
			renderThread = null;
		}
	} // stop

	/**
	 * compute and return the rendering resolution required to fit the current page width in the window.
	 */
	public int calcFitWidthZoomLevel() {
		// The widest known page is used, so every page fits the width.
		int maxUserPageWidth = maxPageWidth;

		int desireWidth = screenWidth - 10;

		// This zoom is in the same scaled form that calcDPI divides by 100 * ZOOMSCALE; the last
		// step divides by screenRes to cancel the multiplication calcDPI applies.
		int hZoom = hUserDPI * desireWidth * 100 / maxUserPageWidth;

		// if needed, reduce to fit the width without scroll bar too
		if (maxPageHeight * hZoom / (hUserDPI * 100) > screenHeight) {
			// If the tallest page at this zoom is taller than the window, a vertical scroll bar
			// will take space, so its width is subtracted and the zoom is recomputed.
			return (hUserDPI * (desireWidth - scrollBarWH) * 100 / maxUserPageWidth) * 100 / screenRes;
		}
		return (hZoom * 100 / screenRes);
	} // calcFitWidthZoomLevel

	/**
	 * set the current page in calculation mode
	 */
	public void calcPage(int viewMode, // zoom mode or percentage (taking
										// into account screen's resolution)
			int pageNum) // the current page
	{
		// Leaving reading mode here switches getDevRect back to the page layout.
		readMode = false;
		curPageNum = pageNum;

		// Calculate Device DPI
		hDevDPI = vDevDPI = calcDPI(viewMode);

		// invalidate the actual document size (for setting scroll limits)
		invalidateScrollRange();
	} // calcPage

	/**
	 * set the current page in reflow mode
	 */
	public void calcReflow(int viewMode, // zoom percentage (taking
											// into account screen's resolution)
			int pageNum, // the current page
			int screenDPI,
			boolean testBlocks) // testing mode on
	{
		// turn on Read mode
		readMode = true;

		// keep track of the current page we're re-flowing
		curPageNum = pageNum;

		// calculate the current device DPI
		hDevDPI = screenRes * viewMode / (ZOOMSCALE * 100);
		// Example: viewMode 10000 with screenRes 185 gives 185 * 10000 / 10000 = 185 DPI.
		vDevDPI = hDevDPI;

		// Don't do anything if you're not making any reflow block
		if (!testBlocks) {
			// Without block testing, no reflow blocks or line locations are built, and the page
			// height falls back to the screen-height minimum below.
			curPageReflowHeight = 0;
		} else {
			// reflow block testing mode
			// make the reflow blocks and get the document height
			curPageReflowHeight = pdfRender.makeReflowBlocks(screenDPI, hDevDPI, hUserDPI, screenRes, pageNum);

			// get the current reflow blocks
			Vector reflowBlocks = pdfRender.getReflowBlocks(pageNum);

			// line locations are computed for each page the first time the page
			// is displayed
			lineLocs = new Vector<>(100, 50);
			// blockNumber is the block's index in the renderer's reflow block vector, which run()
			// uses to find the block again.
			int blockNumber = 0;

			// generate line locations from the reflow blocks
			for (Enumeration e = reflowBlocks.elements(); e.hasMoreElements();) {
				// get the next reflow block
				ReflowBlockObj reflowBlock = (ReflowBlockObj) e.nextElement();
				// Type 1 blocks hold text lines, and each line becomes its own location so run()
				// can skip lines outside the clip.
				if (reflowBlock.type == 1) {
					// a text line reflow block block, so we compute a line
					// location for each line
					int textLineNumber = 0;
					for (Enumeration f = reflowBlock.objs.elements(); f.hasMoreElements();) {
						Object pdfObj = f.nextElement();
						if (pdfObj instanceof ReflowTextLineObj) {
							ReflowTextLineObj myReflowTextLineObj = (ReflowTextLineObj) pdfObj;
							// line location type 0: reflowed text line
							LineLocation lineLocation = new LineLocation(myReflowTextLineObj.yBegin, myReflowTextLineObj.yEnd, 0, blockNumber, textLineNumber);
							lineLocs.addElement(lineLocation);
							textLineNumber++;
						}
					}
				} else if (reflowBlock.type == 2 || reflowBlock.type == 3) {
					// a path or image reflow block, so we break it up into chunks of 20
					// device pixels each
					final int PATHCHUNK = 20;
					// Rounds up, so a 45-pixel-tall block gives (45 + 19) / 20 = 3 chunks covering
					// 0-20, 20-40 and 40-60 from its top; the last chunk may reach below the
					// block.
					int numPathSegments = ((reflowBlock.yEnd - reflowBlock.yBegin) + PATHCHUNK - 1) / PATHCHUNK;
					int yBegin = reflowBlock.yBegin;
					int pathSegmentNumber = 0;
					LineLocation lineLocation;
					while (pathSegmentNumber < numPathSegments) {
						// line location type 1: chunk of a path block
						lineLocation = new LineLocation(yBegin, yBegin + PATHCHUNK, 1, blockNumber, pathSegmentNumber);
						lineLocs.addElement(lineLocation);
						pathSegmentNumber++;
						yBegin += PATHCHUNK;
					}
				}
				// Incremented for every block, including types with no line locations, so block
				// numbers stay aligned with the reflow block vector.
				blockNumber++; // next top level reflow block
			}
		}

		// make sure the reflow height is at least as tall as the screen
		// heights
		curPageReflowHeight = Math.max(curPageReflowHeight, screenHeight - ((2 * getPagePad())));

		// invalidate the actual document size (for setting scroll limits)
		invalidateScrollRange();
	} // calcReflow

	/**
	 * compute and return the rendering resolution required to fit the whole current page in the window.
	 */
	public int calcWholePageZoomLevel() {
		// Padding on both sides is removed so the page's border and shadow remain visible.
		int desireWidth = screenWidth - (2 * getPagePad());
		int desireHeight = screenHeight - (2 * getPagePad());

		// Both directions subtract scrollBarWH; the smaller zoom is the one at which the largest
		// page fits whole.
		int hZoom = hUserDPI * (desireWidth - scrollBarWH) * 100 / maxPageWidth;
		int vZoom = vUserDPI * (desireHeight - scrollBarWH) * 100 / maxPageHeight;

		// Example (scrollBarWH 0): a 480x800 screen and a 2550x3300 largest page at 300 user DPI
		// give hZoom 5529 and vZoom 7181, so the result is 5529 * 100 / 185 = 2988, and calcDPI
		// turns that into 55 DPI.
		return (Math.min(hZoom, vZoom) * 100 / screenRes);
	} // calcWholePageZoomLevel

	/**
	 * do the rendering
	 */
	public synchronized void drawPages(Canvas inCanvas, // the canvas to draw
														// this context's
			// double buffer to
			XYPoint newScroll, // the new scroll position
			String coverText) // text drawn on the current page instead of its content
	{
		// The worker must finish before the buffers, scroll position and clip list change under
		// it.
		stop();

		// temporary rectangles used in building our rendering strategy
		XYRect pageRect;

		// reset also locks clipAreas, so a reset cannot interleave with the recalculation of what
		// must be redrawn.
		synchronized (clipAreas) {
			// compute how the scrolling affects redrawing.
			// Scroll the visible area, and add appropriate rectangles to
			// the redraw list.
			int xAmount = scroll.x - newScroll.x;
			// Positive amounts mean the content moves right or down on screen, which is how
			// copyArea and scroll() apply them.
			int yAmount = scroll.y - newScroll.y;

			scroll(xAmount, yAmount); // go ahead and scroll now

			scroll.x = newScroll.x; // put the new scroll position into the
									// member variable
			scroll.y = newScroll.y;

			// Read mode never uses the zoom preview, so any old preview is dropped.
			if ((readMode || lastReadMode)) {
				// scaling in Read Mode,
				bmZoom = null;
			} else if (inCanvas != null && hDevDPI != lastDevDPI && lastDevDPI != 0 && lastDevRect != null) {
				// If Canvas Available and current Device DPI doesnt match the last DPI, set up zoom bitmap, if not
				// already available
				RectF srcRectF = lastDevRect.getRectF();
				// The preview maps the page's last on-screen rectangle onto its new one, so the
				// scaled old image appears where the new page will be drawn.
				RectF dstRectF = getDevRect(curPageNum, true).getRectF();
				dstRectF.offset(-scroll.x, -scroll.y);

				// setup the matrix to do the zoomed blit
				Matrix matrix = new Matrix();
				// The scaled image goes into the buffer that is not bm, so the front buffer keeps
				// the true rendering that the preview covers.
				if (matrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.FILL)) {
					// default is to put zoom in bitmap not being drawn to
					if (bm == bitmap1) {
						// clear old area when zooming out
						if (hDevDPI < lastDevDPI) {
							// Zooming out leaves the scaled image smaller than the buffer, and the
							// white fill hides leftovers around it.
							canvas2.drawColor(Color.WHITE);
						}

						canvas2.drawBitmap(bitmap1, matrix, null);
						bmZoom = bitmap2;
					} else {
						// clear old area when zooming out
						if (hDevDPI < lastDevDPI) {
							canvas1.drawColor(Color.WHITE);
						}

						canvas1.drawBitmap(bitmap2, matrix, null);
						bmZoom = bitmap1;
					}
				}
			} else if ((bmZoom != null && hDevDPI == lastDevDPI && xAmount != 0) || yAmount != 0) {
				// A vertical scroll, or a horizontal scroll with no zoom change, would leave the
				// preview misplaced, so it is dropped.
				bmZoom = null;
			}

			// redraw the background and pages if there's anything in the clip list
			if (clipAreas.size() > 0) {
				// When nothing moved, the DPI and page are unchanged and a progressive render has
				// a resume index, repainting the paper would erase objects 0..lastNumObjs-1 that
				// run() will not draw again, so painting is skipped.
				if (!((xAmount == 0) && (yAmount == 0) && (hDevDPI == lastDevDPI) && (curPageNum == lastPageNum) && (lastNumObjs != 0))) {
					// Any full repaint starts the object sequence over.
					lastNumObjs = 0;

					// fill the window background
					drawBackground();

					// draw each page of interest
					if (continuousMode) {
						// prepare intersecting rectangle for seeing which pages
						// intersect.
						XYRect intersectedRect = new XYRect(scroll.x, scroll.y, screenWidth, screenHeight);

						// vertical borders with respect to the
						// size of whole document
						int borderTop = intersectedRect.y;
						// The view's vertical extent in document device space, used to pick the
						// pages that overlap it.
						int borderBottom = borderTop + intersectedRect.height;

						// render only those pages which intersect the current view, starting at most
						// 25 pages before the current page
						for (int i = Math.max(1, curPageNum - 25); i < pageRects.length; i++) {
							boolean activePage = (i == curPageNum);
							pageRect = getDevRect(i, activePage);

							// See if the page intersects the window's bounds.
							int pageBottom = pageRect.y - PAGEPAD;
							// pageBottom holds the page's padded top edge; once that lies below
							// the view, every later page does too, because pages are stacked in
							// order.
							if (pageBottom > borderBottom) {
								// since the next page will only be lower down
								// the document,
								// just break out at this point.
								break;
							}
							// pageTop holds the padded bottom edge; a page is painted only if that
							// edge reaches the top of the view.
							int pageTop = pageRect.y + pageRect.height + PAGEPAD;
							if (pageTop >= borderTop) // page top is below the
														// top border
							{
								// call drawPaper the later on in the document
								drawPaper(pageRect, i, activePage, coverText);
								drawBorder(pageRect, activePage);
							}
						} // for each page we want on the screen
					} else // render single page: always the current page
					{
						// In single-page mode getDevRect still places the page by its document y,
						// so the scroll position must already point at it.
						pageRect = getDevRect(curPageNum, true);
						drawPaper(pageRect, curPageNum, true, coverText);
						drawBorder(pageRect, true);
					}
				}
			}
		}

		// remember what we rendered
		lastDevDPI = hDevDPI;
		// These values are compared on the next drawPages call to detect zoom, page and mode
		// changes.
		lastPageNum = curPageNum;
		lastReadMode = readMode;
		lastDevRect = getDevRect(curPageNum, true);
		// Stored in screen coordinates to match the pixels in bm that a later zoom preview scales.
		lastDevRect.translate(-scroll.x, -scroll.y);

		// render into the context's canvas from our bitmap and our zoom
		// temporary bitmap (if we have something in it)
		if (inCanvas != null) {
			// The caller sees the background and paper at once; run() then draws the page content
			// into bm, and the observer is told when it finishes.
			inCanvas.drawBitmap(bm, 0, 0, null);
			// draw the zoom bitmap on top
			if (bmZoom != null) {
				// Save the current Canvas state
				inCanvas.save();

				// clip and offset so it all looks right
				XYRect clipRect = getDevRect(curPageNum, true);
				// The preview is clipped to the current page's new rectangle so that it never
				// covers other pages or the background.
				clipRect.translate(-scroll.x, -scroll.y);
				inCanvas.clipRect(clipRect.getRect());

				inCanvas.drawBitmap(bmZoom, 0, 0, null);

				// Restore the Canvas state
				inCanvas.restore();
			}
		}

		// if we found something to render, kick off the render thread
		if (clipAreas.size() > 0) {
			// The worker draws only into the remaining clip areas; once they are empty, nothing is
			// started.
			start();
		} // maybe start the render thread
	} // drawPages

	/**
	 * return the device rectangle as a function of the envelope and the current view mode
	 */
	public XYRect getDevRect(int pageNum, boolean activePg) {
		XYRect devRect = new XYRect();

		if (readMode) {
			// In reading mode every page spans the full width less the scroll bar, and the pages
			// are stacked at one screen height plus two paddings per page.
			devRect.width = screenWidth - scrollBarWH;
			int reflowHeight = curPageReflowHeight > 0 ? curPageReflowHeight : screenHeight;
			if (pageNum == curPageNum) {
				devRect.height = reflowHeight;
			} else {
				// other pages take a full screen height
				devRect.height = screenHeight;
			}
			devRect.x = 0;
			// Example: with screenHeight 800, page 3 starts at (800 + 10) * 2 = 1620.
			devRect.y = (screenHeight + PAGEPAD * 2) * (pageNum - 1);

			// position the page rectangle at the bottom of the window as long
			// as it's a following page
			if (pageNum > curPageNum) {
				// Pages after the current one move down by the extra reflow height, so the taller
				// reflowed page does not overlap them.
				devRect.y = devRect.y + reflowHeight - screenHeight;
			}
		} else {
			// Pages that are not active use default sizes until they are read for real, so their
			// positions can shift once they are read.
			XYRect userRect = getUserRect(pageNum, activePg);

			if (activePg) {
				// read the neighbouring pages only to cache their rects
				if (pageNum > 1) {
					// Reading the neighbours caches their real sizes and fixes their y offsets
					// before they scroll into view.
					getUserRect(pageNum - 1, activePg);
				}
				if (pageNum < numPages) {
					getUserRect(pageNum + 1, activePg);
				}
			}

			// Example: a 2550x3300 user page at 55 device DPI and 300 user DPI becomes 467x605
			// pixels.
			devRect.width = userRect.width * hDevDPI / hUserDPI;
			devRect.height = userRect.height * vDevDPI / vUserDPI;

			// center the page horizontally and stack the pages vertically with padding
			devRect.x = Math.max((((maxPageWidth - userRect.width) / 2) * hDevDPI / hUserDPI) + (PAGEPAD), ((screenWidth - scrollBarWH - devRect.width) / 2));
			// Each page adds two paddings: page 1 at user y 0 lands at 5, and page 2 at user y
			// 3300 lands at 605 + 20 - 5 = 620, leaving a 10-pixel gap below page 1's bottom at
			// 610.
			devRect.y = userRect.y * hDevDPI / hUserDPI + (pageNum * PAGEPAD * 2) - PAGEPAD;

			// if page is too short to fill the screen, offset it so it appears
			// centralized
			// NOTE: Allow a 10 pixel border at the top and bottom at minimum
			if ((!continuousMode || numPages == 1) && devRect.height + PAGEPAD * 2 < screenHeight) {
				// A single page shorter than the window is centered vertically; in continuous mode
				// this only happens for one-page documents.
				devRect.y += (screenHeight - (devRect.height + PAGEPAD * 2)) / 2;
			}
		}

		return devRect;
	} // getDevRect

	/**
	 * return the last number of objects we rendered - for the benefit of the caller: when they are knowingly stopping progressive mode rendering, we want to avoid getting the resulting
	 * progressive event back from stop
	 */
	public int getLastNumObjs() {
		return lastNumObjs;
	} // getLastNumObjs

	/**
	 * return the page number of the most visible page at the vertical center of the newCursor (if specified) or the scroll area (if not)
	 */
	public int getMostVisiblePage(XYPoint newCursor) {
		int mostVisiblePage = 1;

		// Measures at the middle of the window, so the page under the screen's center wins.
		int bottom = (newCursor == null) ? scroll.y : newCursor.y;
		bottom += (screenHeight / 2);

		XYRect pageRect;
		for (int i = 1; i < pageRects.length; i++) {
			pageRect = getDevRect(i, false);

			// Example: with 605-pixel pages at y 5 and 620, a center at 800 lies outside page 1's
			// span 0 to 615 and inside page 2's span 615 to 1230, so page 2 is returned.
			if ((bottom >= pageRect.y - PAGEPAD) && (bottom <= pageRect.y + pageRect.height + PAGEPAD)) {
				// the vertical center lies within this page (including its padding)
				mostVisiblePage = i;
				// The first match wins; if no page contains the center, page 1 is returned.
				break;
			} // bottom meet
		} // for each page

		return mostVisiblePage;
	} // getMostVisiblePage

	/**
	 * return the pagePad.
	 */
	public int getPagePad() {
		return (PAGEPAD);
	} // getPagePad

	/**
	 * return the rotation.
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * return the remembered scroll range (the last point at which scrolling can be done in device space pixels)
	 */
	public XYPoint getScrollRange() {
		// A zero component marks the range as stale, so it is rebuilt from the page sizes and the
		// DPI.
		if ((scrollRange.x == 0) || (scrollRange.y == 0)) {
			if (readMode) {
				// Because x is left at 0 here, every call in reading mode passes the staleness
				// check and recomputes y.
				scrollRange.x = 0; // can only scroll vertically in reflow mode
			} else {
				scrollRange.x = (maxPageWidth * hDevDPI / hUserDPI + 2 * getPagePad());
			}
			// The end of the last page, plus padding, bounds vertical scrolling; an unread last
			// page uses the default height.
			XYRect lastPageRect = getDevRect(numPages, false);
			scrollRange.y = lastPageRect.y + lastPageRect.height + getPagePad();
		}
		return scrollRange;
	} // getScrollRange

	/**
	 * return the page rectangle as a function of the user rect (page coordinates) - readRealSize is set if we go ahead and read the bounding box
	 */
	public XYRect getUserRect(int pageNum, boolean readRealSize) {
		XYRect myUserRect = null;

		try {
			// A cached rectangle is returned as the same object, and later calls may still change
			// its y.
			if (pageRects[pageNum] != null) {
				// we've already seen this page: just return the rect we have
				// right now.
				myUserRect = pageRects[pageNum];
			} else {
				XYRect myRect = new XYRect();
				if (readRealSize) {
					// set width and height based on real trim size
					myRect.width = pdfRender.getPageWidth(pageNum) * hUserDPI / (72 * 100);
					myRect.height = pdfRender.getPageHeight(pageNum) * vUserDPI / (72 * 100);
					int pageRotation = pdfRender.getPageRotation(pageNum);
					// The page's own rotation and the view rotation each swap width and height, so
					// two quarter turns cancel out.
					if (pageRotation == 90 || pageRotation == 270) {
						int savedWidth = myRect.width;
						myRect.width = myRect.height;
						myRect.height = savedWidth;
					}
					// now consider if rotation is applied
					if (rotation == 90 || rotation == 270) {
						int savedWidth = myRect.width;
						myRect.width = myRect.height;
						myRect.height = savedWidth;
					}
					// Only real sizes are cached; default rectangles are rebuilt on each call, so
					// a later real read can replace them.
					pageRects[pageNum] = myRect;
				} else {
					// just use default (last cached) values for page width and
					// height
					myRect.width = defPageWidth;
					myRect.height = defPageHeight;
				}

				// compute the page's y position from the preceding pages
				if (pageRects[pageNum - 1] != null) {
					XYRect myPrevRect = pageRects[pageNum - 1];
					myRect.y = myPrevRect.y + myPrevRect.height;
				} else {
					for (int i = 1; i < pageNum; i++) {
						XYRect myPrevRect = pageRects[i];
						if (myPrevRect != null) {
							myRect.y = myPrevRect.y + myPrevRect.height;
						} else {
							myRect.y += defPageHeight;
						}
					}
				}

				// did we find any others that need updating too?
				if (myRect.height != defPageHeight) {
					// the height of the new page affects the y value of the
					// following pages
					int myNewY = myRect.y + myRect.height;
					// A page taller or shorter than the default moves the y of every later cached
					// page, keeping the cached offsets consistent with the sums used above.
					XYRect myThisRect = null;
					for (int i = pageNum + 1; i < pageRects.length; i++) {
						myThisRect = pageRects[i];
						if (myThisRect != null) {
							myThisRect.y = myNewY;
							myNewY += myThisRect.height;
						} else {
							myNewY += defPageHeight;
						}
					}
				}

				// we may have invalidated our scroll area.
				if ((myRect.width != defPageWidth) || (myRect.height != defPageHeight) || (myRect.width > maxPageWidth) || (myRect.height > maxPageHeight)) {
					// A size change can change the document extent, so the scroll range is marked
					// stale and the maxima are raised before the next getScrollRange.
					invalidateScrollRange();
					if (myRect.width > maxPageWidth) {
						maxPageWidth = myRect.width;
					}
					if (myRect.height > maxPageHeight) {
						maxPageHeight = myRect.height;
					}
				}
				myUserRect = myRect;
			}
		} catch (BadPageNumException bpne) {
			// An invalid page number gives an empty rectangle; numbers outside the array still
			// throw, so pageNum must be between 1 and numPages.
			myUserRect = new XYRect();
			System.err.println("BadPageNumException");
		}
		return myUserRect;
	} // getUserRect

	/**
	 * True only when the clip list holds exactly one area the size of the screen, as after reset.
	 */
	public boolean isFullRedraw() {
		try {
			if (clipAreas.size() == 1) {
				XYRect clipArea = clipAreas.firstElement();
				if ((clipArea.width == screenWidth) && (clipArea.height == screenHeight)) {
					return true;
				}
			}
		} catch (NoSuchElementException e) {
		}

		return false;
	} // isFullRedraw

	/**
	 * Set by start(), and cleared when run() finishes or stop() returns.
	 */
	public boolean isRendering() {
		return (renderThread != null);
	}

	/**
	 * recycle all state stored in the RenderContext, including two open bitmaps associated with this context
	 */
	public void recycle() {
		// The worker is stopped first so it cannot draw into a bitmap after it is recycled.
		stop();

		bitmap1.recycle();
		canvas1 = null;
		bitmap2.recycle();
		canvas2 = null;
		bm = null;
		c = null;

		pdfRender = null;
		pdfObserver = null;

	} // recycle

	/**
	 * reset the state of the render context - just blank out the drawable area
	 */
	public void reset(boolean reset) {
		// stop a running render job
		stop();

		// reset(false) keeps lastNumObjs, so a progressive render resumes where it stopped;
		// reset(true) starts from the first object.
		synchronized (clipAreas) {
			if (reset) {
				lastNumObjs = 0;
			}

			clipAreas.removeAllElements();
			clipAreas.addElement(new XYRect(0, 0, screenWidth, screenHeight));
			// An empty valid rectangle makes the next scroll() a no-op, so the whole-screen clip
			// area is kept and everything is redrawn.
			validRect.set(0, 0, 0, 0);
		}
	} // reset

	/**
	 * render the clip areas of the current page on the render thread
	 */
	@Override
	public void run() {
		int i, j;

		// calculate a rectangle for our render clip
		XYRect devRect = getDevRect(curPageNum, true); // the device rectangle
														// containing the page
		Rect clipRect = devRect.getRect();
		// The page rectangle is moved into screen coordinates so that each clip area can be cut to
		// the page.
		clipRect.offset(-scroll.x, -scroll.y);

		// prepare a render comps for drawing
		RenderComps myRenderComps = new RenderComps(c, p, bm, null);

		// render each clip area in turn using the current render flags
		boolean progressiveStop = false; // progressive render flag
		// Holds the object count of the last clip area rendered, which is saved as lastNumObjs
		// when every area finishes.
		int numObjs = 0;
		for (Enumeration<XYRect> e = clipAreas.elements(); e.hasMoreElements();) {
			// break out if cancelled
			if (cancelled) {
				break;
			}

			// break out if we're in progressive mode and have used too much
			// time
			if (progressiveStop) {
				break;
			}

			// save the current Canvas state
			int saveCount = c.getSaveCount();

			// The save count is taken before the try block, so restoreToCount in finally
			// rebalances the canvas even when a render object throws after partial saves.
			try {
				c.save();

				// We get a rect with device rect offsets from present scroll.x
				// and scroll.y
				// so we need to take care of it.
				XYRect myRect = new XYRect(e.nextElement());

				// set the current transformation for rendering to be the device
				// drawing transform
				// and clip to look good
				c.clipRect(myRect.getRect());
				// Both clips apply together: drawing stays inside this stale area and inside the
				// page.
				c.clipRect(clipRect);

				// myRect starts in screen coordinates and is mapped into the page's own unrotated
				// coordinates, so render objects can skip anything outside it.
				if (rotation == 0 || readMode) {
					// set the current transformation for rendering to be the
					// device drawing transform
					int xOffset = devRect.x - scroll.x;
					int yOffset = devRect.y - scroll.y;
					// With no rotation the mapping is just a shift: subtracting the page's screen
					// offset gives page-local coordinates.
					c.translate(xOffset, yOffset);

					// offset the clip to guarantee that we only catch what will
					// now be on the region again when projected
					myRect.translate(-xOffset, -yOffset);
				} else if (rotation == 90) {
					// rotate the canvas to take into account the rotation of
					// the page
					int xOffset = devRect.x + devRect.width - scroll.x;
					int yOffset = devRect.y - scroll.y;
					c.translate(xOffset, yOffset);
					// After moving to the page's top-right corner and turning 90 degrees, page
					// point (u, v) appears at screen (xOffset - v, yOffset + u), so the clip's x
					// and y swap and its width and height change places.
					c.rotate(90);

					int tempX = myRect.x;
					myRect.x = myRect.y - devRect.y + scroll.y;
					myRect.y = devRect.x + devRect.width - scroll.x - tempX - myRect.width;
					int tempW = myRect.width;
					myRect.width = myRect.height;
					myRect.height = tempW;
				} else if (rotation == 180) {
					// rotate the canvas to take into account the rotation of
					// the page
					int xOffset = devRect.x + devRect.width - scroll.x;
					int yOffset = devRect.y + devRect.height - scroll.y;
					c.translate(xOffset, yOffset);
					// A half turn about the bottom-right corner mirrors both axes, so the clip's
					// far edge becomes its near edge in page coordinates.
					c.rotate(180);

					// offset the clip to guarantee that we only catch what will
					// now be on the region again when projected
					myRect.x = devRect.x - scroll.x + devRect.width - myRect.x - myRect.width;
					myRect.y = devRect.y - scroll.y + devRect.height - myRect.y - myRect.height;
				} else if (rotation == 270) {
					// rotate the canvas to take into account the rotation of
					// the page
					int xOffset = devRect.x - scroll.x;
					int yOffset = devRect.y + devRect.height - scroll.y;
					c.translate(xOffset, yOffset);
					// A 270-degree turn about the bottom-left corner maps page (u, v) to screen
					// (xOffset + v, yOffset - u), and the clip is inverted the same way.
					c.rotate(270);

					int tempX = myRect.x;
					myRect.x = devRect.y + devRect.height - scroll.y - myRect.y - myRect.height;
					myRect.y = tempX - devRect.x + scroll.x;
					int tempW = myRect.width;
					myRect.width = myRect.height;
					myRect.height = tempW;
				}

				if (readMode) {
					// In reading mode myRect is in reflowed page coordinates, and only line
					// locations that overlap its vertical span are drawn.
					int clipLocMaxY = myRect.y + myRect.height;

					// get present reflow blocks for present page
					Vector reflowBlocks = pdfRender.getReflowBlocks(curPageNum);
					if (reflowBlocks != null) {
						// process each reflow block and its next sub-block
						// until we find a gap (which signals the jump to the
						// following reflow block)
						int reflowX;
						LineLocation lineLoc;
						ReflowBlockObj reflowBlock = null;
						int numLineLocs = lineLocs.size();

						// last path block drawn (none yet)
						reflowX = -1;

						int lastContentBlockNum = -1;
						for (i = 0; i < numLineLocs; i++) {
							if (cancelled) {
								break;
							}
							lineLoc = lineLocs.elementAt(i);
							// Lines ending above the clip are skipped, and the first line starting
							// below it ends the scan, since lineLocs are in block order.
							if (lineLoc.yEnd >= myRect.y) {
								if (lineLoc.yBegin <= clipLocMaxY) {
									// get the reflow block we'll be drawing
									reflowBlock = (ReflowBlockObj) reflowBlocks.elementAt(lineLoc.blockNumber);
									// A block's background is drawn once, at its first visible
									// line, and lastContentBlockNum also skips later blocks merged
									// into that fill.
									if (lineLoc.blockNumber > lastContentBlockNum) {
										// handle a new content
										lastContentBlockNum = lineLoc.blockNumber;
										int rectHeight = lineLoc.yEnd - lineLoc.yBegin;
										// -1 means the block has no background color
										if (reflowBlock.backgroundColor != -1) {
											// Draw continuous background area if
											// we have consecutive blocks with
											// background color
											int lastReflowBlockNum = lastContentBlockNum;
											// Following blocks with the same background color are
											// merged into one rectangle, so no seams appear
											// between them; the merge stops at a color change or
											// below the clip.
											for (j = i + 1; j < numLineLocs; j++) {
												LineLocation nextLineLoc = lineLocs.elementAt(j);
												if (nextLineLoc.blockNumber != lastReflowBlockNum) {
													lastReflowBlockNum = nextLineLoc.blockNumber;
													ReflowBlockObj nextReflowBlock = (ReflowBlockObj) reflowBlocks.elementAt(nextLineLoc.blockNumber);
													if (nextReflowBlock.backgroundColor == reflowBlock.backgroundColor) {
														lastContentBlockNum = nextLineLoc.blockNumber;
													} else {
														// No need to continue
														// searching if
														// background colors
														// dont match
														break;
													}
												}
												rectHeight = nextLineLoc.yEnd - lineLoc.yBegin;
												if (nextLineLoc.yBegin > clipLocMaxY) {
													// No need to continue
													// drawing if the location
													// is below clip max
													break;
												}
											}

											// The top byte is forced to 0xFF so the block color is
											// drawn fully opaque.
											p.setColor(0xFF000000 | reflowBlock.backgroundColor);

											// The fill spans the whole page width, and its height
											// runs from this line to the end of the last merged
											// line.
											c.drawRect(0, lineLoc.yBegin, devRect.width, lineLoc.yBegin + rectHeight, p);
										}
									}
									if (lineLoc.type == 0) {
										// render the text line

										// prepare the rendering computations
										myRenderComps.setParms(1, 1, 0, 0, myRect, devRect, scroll);

										// get the text line location this line
										// location refers to
										ReflowTextLineObj myReflowTextLineObj = (ReflowTextLineObj) reflowBlock.objs.elementAt(lineLoc.lineNumber);

										// draw each text object in the word
										for (Enumeration f = myReflowTextLineObj.textObjs.elements(); f.hasMoreElements();) {
											((RenderObj) f.nextElement()).render(myRenderComps, glyphRenderComps);
										}

										// underline if necessary
										if (myReflowTextLineObj.underlines != null) { // if any underlines
											for (Enumeration f = myReflowTextLineObj.underlines.elements(); f.hasMoreElements();) {
												XYRect underline = (XYRect) f.nextElement();
												// Underlines use the paint's current color, which
												// the background fill above may have changed.
												c.drawRect(underline.x, underline.y, underline.x + underline.width, underline.y + underline.height, p);
											}
										}
									} else if (lineLoc.type == 1) { // draw reflow path block
										// we keep the pathnum in the line
										// number field so we know which chunk
										// of the path block to draw where
										if (lineLoc.blockNumber > reflowX) {
											// The whole block is drawn once, with its own scale
											// and offset, and the canvas clip limits it to the
											// visible part.
											reflowX = lineLoc.blockNumber;

											// prepare the rendering computations
											myRenderComps.setParms(reflowBlock.scaleNumerator, reflowBlock.scaleDenominator, reflowBlock.translateX, reflowBlock.translateY, myRect, devRect,
													scroll);

											// render all the blocks's objs
											for (Enumeration f = reflowBlock.objs.elements(); f.hasMoreElements();) {
												// get the next obj
												Object pdfObj = f.nextElement();

												// cast up to the appropriate
												// RenderObj or collection to draw
												TextObj prevTextObj = null;
												if (pdfObj instanceof TextLineObj) {
													TextLineObj textLine = (TextLineObj) pdfObj;
													for (WordObj word = textLine.firstWord; word != null; word = word.nextWord) {
														for (CharObj ch = word.firstChar; ch != null; ch = ch.nextChar) {
															// Consecutive characters that share a text object
															// are drawn with a single render call; prevTextObj
															// resets for each object in the block.
															if (ch.textObj != prevTextObj) {
																ch.textObj.render(myRenderComps, glyphRenderComps);
																prevTextObj = ch.textObj;
															}
														}
													}
												} else if (pdfObj instanceof PathColl) // draw pathcoll
												{
													PathColl pathColl = (PathColl) pdfObj;
													for (Enumeration g = pathColl.pathObjs.elements(); g.hasMoreElements();) {
														((PathObj) g.nextElement()).render(myRenderComps, glyphRenderComps);
													}
												} else if (pdfObj instanceof ImageColl) // draw imagecoll
												{
													ImageColl imageColl = (ImageColl) pdfObj;
													for (Enumeration g = imageColl.imageObjs.elements(); g.hasMoreElements();) {
														((ImageObj) g.nextElement()).render(myRenderComps, glyphRenderComps);
													}
												}
											} // for each obj in reflow block
										}
									}
								} else {
									// quit now because we've run off the bottom
									// of the visible screen area
									break;
								} // lineloc.myYBegin <> visible window
							} // lineloc.myYEnd <> visible window
						} // for each line location
					}
				} else {
					// Page mode draws the page's object list in order, each object scaled from
					// user DPI to device DPI.
					Vector objs = pdfRender.getObjs(curPageNum);
					// render all the objs
					if (objs != null) {
						// prepare rendering computations for passing to
						// render() methods
						myRenderComps.setParms(hDevDPI, hUserDPI, 0, 0, myRect, devRect, scroll);

						// render all the page's objs
						long nowGetMilliSeconds;
						long startGetMilliSeconds;
						// The loop starts at lastNumObjs, so a render stopped by the time limit
						// continues where it left off and does not redraw earlier objects.
						numObjs = objs.size();

						startGetMilliSeconds = System.currentTimeMillis();
						// Render Objects
						for (i = lastNumObjs; i < numObjs; i++) {
							// break out if cancelled
							if (cancelled) {
								break;
							}

							// break out if we're in progressive mode and have
							// used too much time
							if (progressive) {
								nowGetMilliSeconds = System.currentTimeMillis();
								if (nowGetMilliSeconds - startGetMilliSeconds >= PROGRESSIVETIME) {
									// This also ends the outer loop, and the remaining clip areas
									// stay in clipAreas for the next pass.
									progressiveStop = true;
									// resume from this object next time
									lastNumObjs = i;
									break;
								}
							}
							// render this ui object; one that fails is skipped, so the rest of the
							// clip area is still drawn
							RenderObj myRenderObj = (RenderObj) objs.elementAt(i);
							try {
								myRenderObj.render(myRenderComps, glyphRenderComps);
							} catch (Exception exp) {
							} catch (OutOfMemoryError err) {
							}
						} // for each obj in page's object vector
					}
				}
			} catch (Exception exp) {
				// A failure in one clip area is logged and the loop moves on, so the other areas
				// still get drawn.
				System.out.println("RenderContext: Rendering Exception");
			} catch (Error err) {
				System.out.println("RenderContext: Rendering Error");
			} finally {
				// Restore the Canvas state
				c.restoreToCount(saveCount);
			}
		} // for each clip area

		// draw the page border for present mode.
		drawBorder(devRect, true);
		// check to see if we were interrupted and act accordingly
		if (!cancelled) {
			// The true rendering now covers the page, so the zoom preview is no longer drawn over
			// it.
			bmZoom = null;
			// since we got to here, let's mark the whole area as valid
			if (!progressiveStop) {
				// Only a complete pass marks the whole screen valid and empties the clip list; a
				// pass stopped by the time limit keeps both for the next run.
				lastNumObjs = numObjs; // save off the last number of objects
										// rendered in progressive mode

				clipAreas.removeAllElements(); // no more area to draw after
												// this render is complete
				validRect.set(0, 0, screenWidth, screenHeight); // repainting
																// the entire
																// window
			}

			// The observer is notified even after a pass stopped by the time limit, so the viewer
			// can show the partial page.
			if (pdfObserver != null) {
				// tell the viewer we're done or that it should draw the new page
				pdfObserver.pdfUpdate(12, curPageNum);
			}
		} else {
			// A cancelled pass may have drawn only part of the objects, so the next render starts
			// again from the first object.
			lastNumObjs = 0;
		}

		// just indicate we're done
		renderThread = null;
	} // run

	/**
	 * update (set) the scroll position
	 */
	public void updateScroll(XYPoint scroll) {
		// The fields are copied so that a later change to the caller's point does not move this
		// context; the buffers are not shifted, so the next drawPages measures its scroll from
		// this new position.
		this.scroll.x = scroll.x;
		this.scroll.y = scroll.y;
	} // updateScroll

} // RenderContext
