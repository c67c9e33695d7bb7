/*
 * Orders RAR archive entries by their stored file name in case-sensitive plain string order.
 */
package com.taltavio.free.utils;

import com.github.junrar.rarfile.FileHeader;

import java.util.Comparator;

public class FileHeaderComparator implements Comparator<FileHeader> {
	
	@Override
	public int compare(FileHeader lhs, FileHeader rhs) {
		return lhs.getFileNameString().compareTo(rhs.getFileNameString());
	}
}
