package com.zentevan.networkcare;

import java.util.Observable;

/**
 * Zoom and pan of the chart. Zoom 1 fits the whole image in the view; pan is the point of the
 * image, as a fraction of its width and height, that stands at the view's centre. A change is
 * told to the observers when notifyObservers is called.
 */
public class ZoomState extends Observable {
	/** The smallest zoom, so that zooming out never turns the image over or away. */
	static final float MIN_ZOOM = 0.25f;

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		mZoom = Math.max(zoom, MIN_ZOOM);
		setChanged();
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}
}
