/*
 * Orders RAR archive entries by stored name through NumStringComparator, so numbered pages sort by
 * value.
 */
package com.taltavio.free.utils;

import com.github.junrar.rarfile.FileHeader;

import java.util.Comparator;

public class NumHeaderComparator implements Comparator<FileHeader> {

	@Override
	public int compare(FileHeader lhs, FileHeader rhs) {
		return new NumStringComparator().compare(lhs.getFileNameString(), rhs.getFileNameString());
	}

}
