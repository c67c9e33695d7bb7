/*
 * Orders file browser entries by their files' names through NumStringComparator, so numeric names
 * sort by value.
 */
package com.taltavio.free.utils;

import com.taltavio.free.data.FileBrowserEntry;

import java.util.Comparator;

public class NumFileBrowserEntryComparator implements
		Comparator<FileBrowserEntry> {

	@Override
	public int compare(FileBrowserEntry object1, FileBrowserEntry object2) {
		return new NumStringComparator().compare(object1.getFile().getName(),
				object2.getFile().getName());
	}
}
