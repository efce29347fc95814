package com.zentevan.networkcare;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the chart's ImageZoomView: a drag with one finger pans the image with the
 * finger; a vertical drag with two fingers zooms, in when moving up and out when moving down.
 */
public class SimpleZoomListener implements View.OnTouchListener {
	private ZoomState mState;
	private float mX;
	private float mY;

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = (x - mX) / v.getWidth();
			float dy = (y - mY) / v.getHeight();
			if (event.getPointerCount() > 1) {
				mState.setZoom(mState.getZoom() * (float) Math.pow(4, -dy));
			} else {
				mState.setPanX(mState.getPanX() - dx / mState.getZoom());
				mState.setPanY(mState.getPanY() - dy / mState.getZoom());
			}
			mState.notifyObservers();
			mX = x;
			mY = y;
			break;
		}
		return true;
	}
}
