/*
 * Tracks a zoom position in an array of scales through current, previous and default indices, plus
 * an optional fit scale that overrides the array while it is set. Subclasses supply zoom,
 * updateView, hiding and page-number visibility. incZoomLevel, setCurrentZoomLevel and
 * setPrevZoomLevel clear the fit scale. canZoomIn and canZoomOut follow the same fit-or-index rule
 * as incZoomLevel.
 */
package com.qo.android.quickcommon.zoom;

import com.qo.logger.Log;

public abstract class ZoomLevelsManager {

	public final int NO_FIT_SCALE = -1;
	/**
	 * -1 means no fit scale; any other value is returned by getZoomScale in place of the array
	 * entry.
	 */
	float fitZoomScale = NO_FIT_SCALE;

	float[] zoomLevels;
	
	protected int DEFAULT_ZOOM_LEVEL;
	
	int currentZoomLevel;

	int previousZoomLevel;

	public ZoomLevelsManager(float[] _zoomLevels, int _DEFAULT_ZOOM_LEVEL) {
		zoomLevels = _zoomLevels;
		DEFAULT_ZOOM_LEVEL = _DEFAULT_ZOOM_LEVEL;
		currentZoomLevel = _DEFAULT_ZOOM_LEVEL;
		previousZoomLevel = currentZoomLevel;
		fitZoomScale = NO_FIT_SCALE;
	}

	public abstract void zoom();

	public abstract void startTaskHidingZoom();

	public void setFitZoomScale(float fitScale) {
		fitZoomScale = fitScale;
	}

	public void clearFitZoomScale() {
		fitZoomScale = NO_FIT_SCALE;
	}

	public float getZoomScale() {
		return fitZoomScale != NO_FIT_SCALE ? fitZoomScale : zoomLevels[currentZoomLevel];
	}

	public int getCurrentZoomLevel() {
		return currentZoomLevel;
	}

	public float getPrevZoomScale() {
		return zoomLevels[previousZoomLevel];
	}


	public void setCurrentZoomLevel(int _currentZoomLevel) {
		this.currentZoomLevel = _currentZoomLevel;
		this.fitZoomScale = NO_FIT_SCALE;
	}

	public int getPrevZoomLevel() {
		return previousZoomLevel;
	}
	
	public void setZoomLevels(float[] _zoomLevels) {
		zoomLevels = _zoomLevels;
	}

	public void setPrevZoomLevel(int _previousZoomLevel) {
		fitZoomScale = NO_FIT_SCALE;
		previousZoomLevel = _previousZoomLevel;
	}

	public abstract void setVisibilityOfPageNumber(int vis);

	/**
	 * Updates values in container
	 * 
	 * @param baseScale
	 *            - initial zoom from what build in zoom scales
	 * @param _zoomLevels
	 *            - relative zoom levels multiplied by baseScale
	 */
	public void reCalcZoomLevels(float baseScale, float[] _zoomLevels) {
		// Loops over the existing array length, so _zoomLevels must be at least that long; for
		// example, base 2 with relative [0.5, 1, 2] gives [1, 2, 4].
		for (int i = 0; i < zoomLevels.length; i++) {
			zoomLevels[i] = _zoomLevels[i] * baseScale;
		}
	}

	/**
	 * swap default and actual zoom level
	 */
	public void swapDefaultAndPrevious(int levelForSwap) {

		// Toggles between the default level and the last non-default one; levelForSwap is used
		// only when both indices already equal the default.
		if (currentZoomLevel != DEFAULT_ZOOM_LEVEL) {
			previousZoomLevel = currentZoomLevel;
			currentZoomLevel = DEFAULT_ZOOM_LEVEL;
		} else {
			if (previousZoomLevel == DEFAULT_ZOOM_LEVEL) {
				currentZoomLevel = levelForSwap;
			} else {
				currentZoomLevel = previousZoomLevel;
			}
			previousZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		zoom();
	}

	public abstract void updateView();

	/**
	 * Increment/Decrement Zoom Level
	 * 
	 * 
	 * @param by
	 *            increment by value if possitive and decrement by value if negative
	 */
	public void incZoomLevel(int by) {
		Log.debug("incZoomLevel " + by);
		if (by >= 0) {
			if (fitZoomScale != NO_FIT_SCALE) {
				// With a fit scale, by is ignored and the pair of levels strictly enclosing it is
				// used. For levels [0.5, 1, 2] and fit 1.5, zooming in goes to level 2 with
				// previous 1. A fit equal to a level, or outside the table, leaves the indices
				// unchanged.
				for (int i = 0; i < zoomLevels.length - 1; i++) {
					if (fitZoomScale > zoomLevels[i] && fitZoomScale < zoomLevels[i + 1]) {
						previousZoomLevel = i;
						currentZoomLevel = i + 1;
						break;
					}
				}
			} else if (currentZoomLevel < zoomLevels.length - 1) {
				previousZoomLevel = currentZoomLevel;
				// Clamped to the last index: current 1, by 3, with three levels gives min(4, 2) =
				// 2.
				currentZoomLevel = Math.min(currentZoomLevel + by, zoomLevels.length - 1);
			}
		} else {
			if (fitZoomScale != NO_FIT_SCALE) {
				for (int i = 0; i < zoomLevels.length - 1; i++) {
					if (fitZoomScale > zoomLevels[i] && fitZoomScale < zoomLevels[i + 1]) {
						previousZoomLevel = i + 1;
						currentZoomLevel = i;
						break;
					}
				}
			} else if (currentZoomLevel > 0) {
				previousZoomLevel = currentZoomLevel;
				currentZoomLevel = Math.max(currentZoomLevel + by, 0);
			}
		}
		// Runs on every path, so afterwards getZoomScale always reads the array.
		clearFitZoomScale();
	}

	public int getZoomLevelsSize() {
		return zoomLevels.length;
	}

	public boolean canZoomOut() {
		return fitZoomScale == NO_FIT_SCALE ? getCurrentZoomLevel() > 0 : fitZoomScale > zoomLevels[0];
	}

	public boolean canZoomIn() {
		return fitZoomScale == NO_FIT_SCALE ? (getCurrentZoomLevel() < getZoomLevelsSize() - 1) : (fitZoomScale < zoomLevels[zoomLevels.length - 1]);
	}
}
