/*
 * Adds continuous zoom on top of the stepped level table by writing computed scales into the level
 * array itself. Writes go to whichever of the current and previous slots is not the default,
 * swapping the indices first when needed, so the default entry is kept. The bounds are static, so
 * every instance shares the values set by the last constructor.
 */
package com.qo.android.quickcommon.zoom;

public abstract class ZoomLevelsGestureManager extends ZoomLevelsManager {
	private final static float ZOOM_STEP = 0.1F;

	private static float ZOOM_MAX = 0.1F;
	private static float ZOOM_MIN = 10F;

	public ZoomLevelsGestureManager(float[] _zoomLevels, int _DEFAULT_ZOOM_LEVEL, float _ZOOM_MAX, float _ZOOM_MIN) {
		super(_zoomLevels, _DEFAULT_ZOOM_LEVEL);
		// Replaces the base constructor's indices, which both pointed at the default, with slots 0
		// and 1.
		currentZoomLevel = 0;
		previousZoomLevel = 1;
		ZOOM_MAX = _ZOOM_MAX;
		ZOOM_MIN = _ZOOM_MIN;
	};

	public void setCurrentZoomScale(float _scale) {
		float boundScale = boundScale(_scale);
		if (currentZoomLevel == DEFAULT_ZOOM_LEVEL) {
			currentZoomLevel = previousZoomLevel;
			previousZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		zoomLevels[currentZoomLevel] = boundScale;
		zoom();
	};
	
	private float boundScale(float _scale) {
		// Linear interpolation: scale 0 yields ZOOM_MIN, scale 1 yields ZOOM_MAX, and 0.25 lies a
		// quarter of the way from min to max.
		return ZOOM_MIN + (ZOOM_MAX - ZOOM_MIN) * _scale;
	}

	public void setPreviousZoomScale(float _scale) {
		float boundScale = boundScale(_scale);
		if (previousZoomLevel == DEFAULT_ZOOM_LEVEL) {
			previousZoomLevel = currentZoomLevel;
			currentZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		zoomLevels[previousZoomLevel] = boundScale;
		zoom();

	}

	public void incZoomLevel() {
		if (currentZoomLevel == DEFAULT_ZOOM_LEVEL) {
			currentZoomLevel = previousZoomLevel;
			previousZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		zoomLevels[currentZoomLevel] += ZOOM_STEP;
	}

	public void decZoomLevel() {
		if (currentZoomLevel == DEFAULT_ZOOM_LEVEL) {
			currentZoomLevel = previousZoomLevel;
			previousZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		// Only values above the step are lowered, so this call never takes a level to zero or
		// below.
		if (zoomLevels[currentZoomLevel] > ZOOM_STEP) {
			zoomLevels[currentZoomLevel] -= ZOOM_STEP;
		}
	}

	public void swapDefaultAndPrevious() {
		if (this.currentZoomLevel != DEFAULT_ZOOM_LEVEL) {
			previousZoomLevel = currentZoomLevel;
			currentZoomLevel = DEFAULT_ZOOM_LEVEL;
		} else {
			if (previousZoomLevel == DEFAULT_ZOOM_LEVEL) {
				currentZoomLevel = DEFAULT_ZOOM_LEVEL + 1;
			} else {
				currentZoomLevel = previousZoomLevel;
			}
			previousZoomLevel = DEFAULT_ZOOM_LEVEL;
		}
		zoom();
	}
}
