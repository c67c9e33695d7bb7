/*
 * Orders files by name through NumStringComparator, so "9.jpg" comes before "10.jpg".
 */
package com.taltavio.free.utils;

import java.io.File;
import java.util.Comparator;

public class NumFileComparator implements Comparator<File> {
	private static final String TAG = NumFileComparator.class.getName();

	@Override
	public int compare(File lhs, File rhs) {
		return new NumStringComparator().compare(lhs.getName(), rhs.getName());
	}

}
