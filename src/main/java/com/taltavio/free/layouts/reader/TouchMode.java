package com.taltavio.free.layouts.reader;

/**
 * Touch modes with their integer ids
 */
enum TouchMode{
	/**
	 * Ids are not ordinals. DO_NOTHING is -1, and the rest run from 0 to 6.
	 */
	DO_NOTHING(-1), CHANGE(0), PAN(1), ZOOM(2), LOCAL_ZOOM(3), MAGNIFY(4), MENU_OPEN(5), MENU_CLOSE(6);
	
	public int id;
	private TouchMode(int id){
		this.id = id;
	}
};
