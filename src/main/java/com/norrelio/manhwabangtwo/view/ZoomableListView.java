/*
 * Applies a zoom scale and a pan offset to the list's children in dispatchDraw, leaving ListView's
 * own layout and scrolling untouched. A pinch sets mScale within 1..MAX_SCALE. While zoomed and
 * not pinching, each move pans sideways. It pans vertically only when the listener reports the
 * first or last item and the list cannot scroll further in the drag's direction. panBy clamps the
 * offsets so the scaled content always covers the view.
 */
package com.norrelio.manhwabangtwo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

/**
 * A ListView that zooms by pinch (up to MAX_SCALE) and, zoomed, pans sideways by drag. At the first
 * or last item, where the list cannot scroll further, a vertical drag pans the zoomed view.
 */
public class ZoomableListView extends ListView {

	public interface OnItemCheckListener {
		boolean isFirstOrLastItem();
	}

	private static final float MAX_SCALE = 3f;

	private OnItemCheckListener mItemCheckListener;
	private ScaleGestureDetector mScaleDetector;
	private float mScale = 1f;
	private float mPosX, mPosY, mLastX, mLastY;

	public ZoomableListView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// A scale change leaves mPosX and mPosY as they were, so panBy(0, 0, true) clamps
				// them to the new range; zooming back to 1 forces both to 0.
				mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				panBy(0, 0, true);
				return true;
			}
		});
	}

	public void setItemCheckListener(OnItemCheckListener listener) {
		mItemCheckListener = listener;
	}

	/** Moves the zoomed view, never showing past its edges. */
	private void panBy(float dx, float dy, boolean vertical) {
		// Offsets range from size*(1-scale) to 0: at width 400 and scale 2 that is -400..0, so the
		// right edge of the doubled content can just reach the view's right edge.
		mPosX = Math.max(getWidth() * (1 - mScale), Math.min(0, mPosX + dx));
		if (vertical)
			mPosY = Math.max(getHeight() * (1 - mScale), Math.min(0, mPosY + dy));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mScale > 1f && !mScaleDetector.isInProgress()) {
			float dy = ev.getY() - mLastY;
			boolean atEnd = mItemCheckListener != null && mItemCheckListener.isFirstOrLastItem()
					&& !canScrollVertically(dy > 0 ? -1 : 1);
			panBy(ev.getX() - mLastX, dy, atEnd);
		}
		mLastX = ev.getX();
		mLastY = ev.getY();
		// The event still reaches ListView, so the list scrolls alongside any pan.
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(mPosX, mPosY);
		canvas.scale(mScale, mScale);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
