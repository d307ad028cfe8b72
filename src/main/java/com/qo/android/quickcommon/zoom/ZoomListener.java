/*
 * Drives the zoom buttons and their visibility for a ZoomLevelsManager. Button clicks and pinch
 * steps post a Handler message carrying a what code and a step. zoomProcessing applies that
 * message later: it rechecks the limits, updates the enabled buttons, zooms and restarts the hide
 * timer. dispatchTouchEvent watches taps and pans to decide when to show the controls, and a Timer
 * hides them after the last activity. With multitouch enabled, the finger-up height sets a
 * continuous scale, which requires a ZoomLevelsGestureManager.
 */
package com.qo.android.quickcommon.zoom;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.ZoomControls;

import com.qo.android.utils.FeatureHelper;
import com.qo.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomListener {

	private Handler handler;

	/**
	 * Milliseconds from the last activity until the hide task runs.
	 */
	private static final int ZOOM_SHOW_DELAY = 3000;

	private final ZoomLevelsManager zoomLevelsManager;

	private ZoomControls zoomControl;

	private final View.OnClickListener inListener;
	private final View.OnClickListener outListener;

	private static final int MIN_NUMBER_OF_PIXELS_TO_SHOW_ZOOM = 10;

	private float mLastDownX, mLastDownY;

	/**
	 * Null after endZoomTimer; the next startHideZoomTimer or showZoomControl(true) creates a new
	 * one.
	 */
	private Timer hideZoomTimer = new Timer();

	/*
	 * Set when the pointer moved past the threshold since the last down event.
	 */
	boolean previousWasMove = false;
	Thread showZoomAfterPanningThread = new Thread();

	private boolean enabledMultiTouch = false;

	public ZoomListener(final ZoomLevelsManager _pageControl, Handler _handler, ZoomControls _zoomControl, boolean _enabledMultiTouch) {
		zoomLevelsManager = _pageControl;
		handler = _handler;
		enabledMultiTouch = _enabledMultiTouch;

		this.zoomControl = _zoomControl;

		// message what codes: 9 = zoom in, 10 = zoom out, 11 = show zoom
		inListener = new View.OnClickListener() {
			public void onClick(View v) {

				if (zoomLevelsManager.canZoomIn()) {
					onZoomButtonPressed(9, 1);
				}
			}
		};

		outListener = new View.OnClickListener() {

			public void onClick(View v) {

				if (zoomLevelsManager.canZoomOut()) {
					onZoomButtonPressed(10, -1);
				}
			}
		};

		zoomControl.hide();
		zoomControl.setOnZoomInClickListener(inListener);
		zoomControl.setOnZoomOutClickListener(outListener);

		// Sets the initial enabled state of both buttons from the current level or fit scale.
		hideUnUsablePlusMinus();
	}

	public void endZoomTimer() {
		if (hideZoomTimer != null) {
			hideZoomTimer.cancel();
		}
		/*
		 * set hideZoomTimer to null, so that next time it will be created
		 */
		hideZoomTimer = null;
	}

	public void onZoomIn() {
		if (hideZoomTimer != null) {
			hideZoomTimer.cancel();
		}
		zoomLevelsManager.updateView();

		Message m = new Message();
		m.what = 9;
		m.arg1 = 1;
		// This posts a zoom-in without checking canZoomIn; zoomProcessing checks it when the
		// message arrives.
		handler.sendMessageDelayed(m, 400);
	}

	private void onZoomButtonPressed(int whatPressed, int by) {
		if (hideZoomTimer != null) {
			hideZoomTimer.cancel();
		}
		Log.debug("onZoomButtonPressed " + by + " whatPressed " + whatPressed);
		zoomLevelsManager.updateView();

		Message m = new Message();
		m.what = whatPressed;
		m.arg1 = by;

		// updateView runs right away, while the zoom itself waits 400 ms for the message.
		boolean sendMessageDelayed = handler.sendMessageDelayed(m, 400);
		Log.debug("onZoomButtonPressed end " + m + " sendMessageDelayed " + sendMessageDelayed);
	}

	public void showZoomControl(boolean show) {
		if (zoomControl != null) {

			if (show) {

				if (!FeatureHelper.hasZoomAtStartOfPanning()) {

					startHideZoomTimer();

				} else {
					if (hideZoomTimer != null) {
						hideZoomTimer.cancel();
					}
					// A new Timer with no task drops any pending hide, so the controls stay up
					// until ACTION_UP restarts the hide timer.
					hideZoomTimer = new Timer();
				}

				if (!zoomControl.isShown()) {
					zoomControl.show();

					zoomLevelsManager.setVisibilityOfPageNumber(View.VISIBLE);

					zoomControl.setFocusableInTouchMode(true);
					zoomControl.bringToFront();
				}
			} else {
				if (zoomControl.isShown()) {
					zoomControl.setFocusableInTouchMode(false);
					zoomControl.hide();
				}

				zoomLevelsManager.setVisibilityOfPageNumber(View.INVISIBLE);
			}
		}
	}

	public void startHideZoomTimer() {
		/*
		 * cancel timer to make hide zoom only after the latest touch event
		 */
		if (hideZoomTimer != null) {
			hideZoomTimer.cancel();
		}
		// A cancelled java.util.Timer rejects new tasks, so a fresh Timer is created for every
		// scheduling.
		hideZoomTimer = new Timer();
		hideZoomTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (zoomLevelsManager != null) {
					// Runs on the Timer's background thread, not the UI thread.
					zoomLevelsManager.startTaskHidingZoom();
				}
			}
		}, ZOOM_SHOW_DELAY);
	}

	public void startShowZoomTimer() {
		Message m = new Message();
		m.what = 11;

		handler.sendMessageDelayed(m, TIME_BEFORE_SHOWING_ZOOM);
	}

	private static final int TIME_BEFORE_SHOWING_ZOOM = 0;

	public void zoomProcessing(Message msg) {
		try {
			if (zoomLevelsManager != null) {
				
				// check zoom possibility again, the message was delivered with a delay
				if (msg.what == 9) {

					if (zoomLevelsManager.canZoomIn()) {

						zoomLevelsManager.incZoomLevel(msg.arg1);
					}
				} else if (msg.what == 10) {

					if (zoomLevelsManager.canZoomOut()) {

						zoomLevelsManager.incZoomLevel(msg.arg1);
					}
				}
				
				hideUnUsablePlusMinus();
				
				// zoom and the timer restart run even when the level did not change.
				zoomLevelsManager.zoom();
				startHideZoomTimer();
			}
		} catch (Throwable t) {
			Log.log("Exception in zoom: " + t);
		}
	}

	public void hideUnUsablePlusMinus() {
		Log.log("hide unusable plus minus. czl=" + zoomLevelsManager.getCurrentZoomLevel());
		Log.log("hide unusable plus minus. zls=" + zoomLevelsManager.getZoomLevelsSize());
		// With a fit scale, the buttons depend on where it lies relative to the ends of the table;
		// inside the table both stay enabled.
		if (zoomLevelsManager.fitZoomScale != zoomLevelsManager.NO_FIT_SCALE) {
			int levelsCount = zoomLevelsManager.zoomLevels.length;
			if (zoomLevelsManager.fitZoomScale <= zoomLevelsManager.zoomLevels[0]) {
				zoomControl.setIsZoomOutEnabled(false);
				zoomControl.setIsZoomInEnabled(true);
			} else if (zoomLevelsManager.fitZoomScale >= zoomLevelsManager.zoomLevels[levelsCount - 1]) {
				zoomControl.setIsZoomOutEnabled(true);
				zoomControl.setIsZoomInEnabled(false);
			} else {
				zoomControl.setIsZoomOutEnabled(true);
				zoomControl.setIsZoomInEnabled(true);
			}
		} else {
			// Without a fit scale, reaching either end index disables that direction.
			if (zoomLevelsManager.getCurrentZoomLevel() == zoomLevelsManager.getZoomLevelsSize() - 1) {
				zoomControl.setIsZoomInEnabled(false);
			} else {
				zoomControl.setIsZoomInEnabled(true);
			}
			if (zoomLevelsManager.getCurrentZoomLevel() == 0) {
				zoomControl.setIsZoomOutEnabled(false);
			} else {
				zoomControl.setIsZoomOutEnabled(true);
			}
		}
	}

	public boolean dispatchTouchEvent(final MotionEvent ev, final Scroller mScroller) {

		final float mCurDownX = ev.getX();
		final float mCurDownY = ev.getY();

		// forward the event to the zoom controls
		zoomControl.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// A new touch removes a show-controls message that is still queued.
			handler.removeMessages(11);

			if (FeatureHelper.hasZoomAtStartOfPanning()) {
				showZoomControl(true);
			}

			previousWasMove = false;

			mLastDownX = mCurDownX;
			mLastDownY = mCurDownY;
			break;
		case MotionEvent.ACTION_UP:
			if (enabledMultiTouch) {
				View rootView = zoomControl.getRootView();
				float measuredHeight = rootView.getMeasuredHeight();

				// Finger height as a fraction of the root view: y 300 in a height of 1200 gives
				// 0.25, which setCurrentZoomScale then maps between its bounds.
				float newZoom = mCurDownY / measuredHeight;
				((ZoomLevelsGestureManager) zoomLevelsManager).setCurrentZoomScale(newZoom);
			}

			if (FeatureHelper.hasZoomAtStartOfPanning()) {
				startHideZoomTimer();
			} else {

				// Only a tap, with no movement past the threshold, shows the controls here.
				if (!previousWasMove) {
					startShowZoomTimer();
				}

				if (FeatureHelper.hasZoomAtEndOfPanning()) {
					if (!showZoomAfterPanningThread.isAlive()) {
						// Polls the scroller every 100 ms on a background thread and posts the
						// show message once scrolling finishes.
						showZoomAfterPanningThread = new Thread() {
							@Override
							public void run() {
								while (!mScroller.isFinished()) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException ie) {
									}
								}

								startShowZoomTimer();
							}
						};
						showZoomAfterPanningThread.start();
					}
				}
			}

			previousWasMove = false;

			break;

		case MotionEvent.ACTION_MOVE: {
			final int deltaxd = (int) Math.abs(mLastDownX - mCurDownX);
			final int deltayd = (int) Math.abs(mLastDownY - mCurDownY);
			// A pan is recorded when either axis moves more than 10 pixels from the down point: dx
			// 12 and dy 3 count as a move.
			if (Math.max(deltaxd, deltayd) > MIN_NUMBER_OF_PIXELS_TO_SHOW_ZOOM) {
				previousWasMove = true;
			}
			break;
		}
		}

		// Always false, so this method never consumes the event.
		return false;
	}

	public void dispatchMultiTouchEvent(int by) {
		Log.debug("dispatchMultiTouchEvent " + by);
		// by is the step count from TouchEventListener and is sent as arg1; incZoomLevel clamps it
		// when the message is processed.
		if (by > 0) { // if positive increment step
			if (zoomLevelsManager.getCurrentZoomLevel() < zoomLevelsManager.getZoomLevelsSize() - 1) {
				onZoomButtonPressed(9, by);
			}
		} else if (zoomLevelsManager.getCurrentZoomLevel() > 0) { // if negative,
			// decrement step
			onZoomButtonPressed(10, by);
		}
	}

	/**
	 * simple getter is zoom shown
	 * 
	 * @return is it displayed or not
	 */
	public boolean isZoomShown() {
		return zoomControl.isShown();
	}

}
