/*
 * Mirrors a standard SeekBar left to right. Drawing is flipped about the view's centre, and each
 * touch's x is reflected before SeekBar handles it. The stock logic still sees an ordinary bar,
 * while the user sees progress 0 at the right.
 */
package com.norrelio.manhwabangtwo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched right to left: progress 0 sits at the right end.
 */
public class ReversedSeekBar extends SeekBar {

	public ReversedSeekBar(Context context) {
		super(context);
	}

	public ReversedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reflects x the same way the canvas is flipped: at width 300, a touch at x 60 reaches
		// SeekBar as x 240, near the high end.
		event.setLocation(getWidth() - event.getX(), event.getY());
		return super.onTouchEvent(event);
	}
}
