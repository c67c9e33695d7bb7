package com.taltavio.free.utils;

import java.io.File;
import java.util.Comparator;

public class NumFileComparator implements Comparator<File> {
	private static final String TAG = NumFileComparator.class.getName();

	@Override
	public int compare(File lhs, File rhs) {
		String s, s2;
		
		s = lhs.getName();
		s2 = rhs.getName();
		
		// Compares names with their last extension removed, numerically where both parse.
		return new NumStringComparator().compare(s, s2);
	}

}
