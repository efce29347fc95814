/*
 * Draws a bitmap scaled to fit the view and then zoomed and panned by a ZoomState that it
 * observes. Each notified change calls invalidate, so onDraw repaints with the state's current
 * values. Nothing is drawn until both setImage and setZoomState have been called.
 */
package com.zentevan.networkcare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the part of its bitmap that its ZoomState selects, and draws again when the state
 * changes.
 */
public class ImageZoomView extends View implements Observer {
	/**
	 * Bitmap filtering smooths the image when it is scaled up or down.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Leaves the old state's observers, so changes to that state no longer redraw this view.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null) {
			return;
		}
		// view pixels per image pixel: the fitted scale times the zoom
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
				(float) getHeight() / mBitmap.getHeight()) * mState.getZoom();
		canvas.save();
		// The order matters: the origin moves to the view's centre, the canvas scales, and then it
		// shifts by the pan point in bitmap pixels, so that point lands at the centre. For
		// example, pan 0.5, 0.5 on a 200×100 bitmap puts pixel (100, 50) at the centre.
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(scale, scale);
		canvas.translate(-mState.getPanX() * mBitmap.getWidth(), -mState.getPanY() * mBitmap.getHeight());
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}
}
