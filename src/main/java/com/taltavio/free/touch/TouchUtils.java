/*
 * Static helpers for pinch gestures that read only pointers 0 and 1, at the event's current
 * position; any further pointers are ignored.
 */
package com.taltavio.free.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Measurements on the first two pointers of a touch event.
 */
public class TouchUtils {

	/**
	 * Distance between the first two pointers, or 0 when there is only one.
	 */
	public static float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance; for example, pointers at (0, 0) and (3, 4) give 5.
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Point halfway between the first two pointers, or null when there is only one.
	 */
	public static PointF midPoint(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return null;
		}
		return new PointF((event.getX(0) + event.getX(1)) / 2,
				(event.getY(0) + event.getY(1)) / 2);
	}
}
