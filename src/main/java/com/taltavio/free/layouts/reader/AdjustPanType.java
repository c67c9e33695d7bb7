package com.taltavio.free.layouts.reader;

/**
 * Indicate whether pan correction is being used to recenter an image on the X axis,
 * Y axis, or both.
 */
enum AdjustPanType
{
	NONE(0),
	X(1),
	Y(2),
	/**
	 * BOTH's id 3 equals X | Y, that is 1 | 2.
	 */
	BOTH(3);
	
	public int id;
	AdjustPanType(int id) {
		this.id = id;
	}
}
