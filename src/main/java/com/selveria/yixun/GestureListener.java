package com.selveria.yixun;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal swipes for the screens. A fling left or right that covers at least the set distance
 * calls left() or right(). The activities feed getGestureDetector() from dispatchTouchEvent and
 * drop every event it reports handled, so only such a fling reports handled; taps and scrolls
 * go on to the views (SimpleOnGestureListener's other callbacks all return false).
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener implements
		View.OnTouchListener {

	private int distance = 100;
	private GestureDetector gestureDetector;

	public GestureListener(Context context) {
		gestureDetector = new GestureDetector(context, this);
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	/** The least horizontal distance in px a fling must cover. */
	public void setDistance(int distance) {
		this.distance = distance;
	}

	public boolean left() {
		return true;
	}

	public boolean right() {
		return true;
	}

	/** The activity's dispatchTouchEvent has fed the detector already; the view handles it. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) < distance || Math.abs(dx) <= Math.abs(dy))
			return false;
		return dx < 0 ? left() : right();
	}
}
