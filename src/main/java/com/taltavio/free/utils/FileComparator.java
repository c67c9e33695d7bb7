/*
 * Orders directories before plain files and, within each group, by name ignoring case, so a folder
 * "Comics" sorts ahead of "a.cbz", and "b.cbz" ahead of "C.cbz".
 */
package com.taltavio.free.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
	private static final String TAG = FileComparator.class.getName();
	
	@Override
	public int compare(File lhs, File rhs) {
		if (lhs.isDirectory()) {
			if (!rhs.isDirectory()) {
				return -1;
			} else {
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		} else {
			if (rhs.isDirectory()) {
				return 1;
			} else {
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		}
	}
}
