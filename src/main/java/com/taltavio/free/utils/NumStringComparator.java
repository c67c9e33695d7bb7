/*
 * Compares names by numeric value when both parse after their last extension is dropped, and by
 * case-sensitive string order otherwise.
 */
package com.taltavio.free.utils;

import java.util.Comparator;

public class NumStringComparator implements Comparator<String> {
	private static final String TAG = NumStringComparator.class.getName();
	
	@Override
	public int compare(String lhs, String rhs) {
		// Only the part after the last dot is removed, so "1.5.jpg" becomes "1.5" and compares as
		// one and a half.
		if (lhs != null && lhs.contains(".")) {
			lhs = lhs.substring(0, lhs.lastIndexOf('.'));
		}
		
		if (rhs != null && rhs.contains(".")) {
			rhs = rhs.substring(0, rhs.lastIndexOf('.'));
		}
		
		try {
			double num1 = Double.parseDouble(lhs);
			double num2 = Double.parseDouble(rhs);
			
			if (num1 > num2) {
				return 1;
			} else if (num1 < num2) {
				return -1;
			} else if (num1 == num2) {
				return 0;
			}
		} catch (NumberFormatException e) {
			return lhs.compareTo(rhs);
		}
		
		// Reached only when a side parses to NaN, such as "NaN.png", since every comparison with
		// NaN is false.
		return lhs.compareTo(rhs);
	}

}
