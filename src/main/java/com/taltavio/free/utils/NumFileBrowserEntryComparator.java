package com.taltavio.free.utils;

import com.taltavio.free.data.FileBrowserEntry;

import java.util.Comparator;

public class NumFileBrowserEntryComparator implements
		Comparator<FileBrowserEntry> {

	@Override
	public int compare(FileBrowserEntry object1, FileBrowserEntry object2) {
		String s = object1.getFile().getName();
		String s2 = object2.getFile().getName();
		// Orders by file name only, numerically when both base names parse as numbers.
		return new NumStringComparator().compare(s, s2);
	}
}
