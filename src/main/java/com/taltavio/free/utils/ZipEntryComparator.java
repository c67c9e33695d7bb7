/*
 * Orders ZIP entries by their full entry name, compared char by char, so "10.png" comes before
 * "2.png".
 */
package com.taltavio.free.utils;

import java.util.Comparator;
import java.util.zip.ZipEntry;

public class ZipEntryComparator implements Comparator<ZipEntry> {

	@Override
	public int compare(ZipEntry lhs, ZipEntry rhs) {
		// Case-sensitive string order, like FileHeaderComparator for RAR headers.
		return lhs.getName().compareTo(rhs.getName());
	}
}
