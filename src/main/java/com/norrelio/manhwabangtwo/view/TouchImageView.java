/*
 * Shows a drawable through an image matrix. fitImage sets a base scale that fits and centres the
 * image. A pinch then multiplies a relative zoom, mScale, kept within 1..MAX_SCALE and applied
 * around the pinch focus. A one-finger move translates the matrix while zoomed. After each change,
 * keepInView shifts the matrix so the image never leaves a gap. Because mScale is relative to the
 * fit, 1 means unzoomed whatever the fit factor, and a new drawable or size resets it.
 * canScrollHorizontally lets a parent pager decide whether a drag pans the image or turns the
 * page.
 */
package com.norrelio.manhwabangtwo.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A page image that fits the view, zooms by pinch (up to MAX_SCALE) and pans by drag while zoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the product before use, so factor is the step actually allowed: at mScale
				// 4, a further pinch of 1.2 gives scale 4 and factor 1, and the matrix does not
				// change.
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float factor = scale / mScale;
				mScale = scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public boolean isZoomed() {
		return mScale > 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Centres the whole image in the view, unzoomed. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Waits until both the view size and the intrinsic size are known, because a zero would
		// make the fit ratio infinite or NaN. onSizeChanged calls this again once layout gives a
		// size.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// Takes the smaller ratio so the whole image fits: a 1000x2000 image in a 500x800 view
		// gives min(0.5, 0.4) = 0.4, so it is drawn 400x800 and shifted 50 px right.
		float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(fit, fit);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/** Moves the image so that no gap shows at an edge it overhangs, centring it where it is smaller. */
	private void keepInView() {
		RectF r = imageRect();
		mMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, int size) {
		// When the image is no larger than the view on this axis, it is centred rather than pinned
		// to an edge.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	/** Zoomed, the image can still pan in this direction (negative: towards its left edge). */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (!isZoomed())
			return false;
		RectF r = imageRect();
		return direction < 0 ? r.left < 0 : r.right > getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Deltas come from the previous event's position, which is stored after the switch for
			// every action, including DOWN. Pointer 0's position is used even while other fingers
			// are down.
			if (isZoomed() && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInView();
			}
			break;
		default:
			break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		// Always consumes the event so that the MOVE events after DOWN keep arriving here.
		return true;
	}
}
