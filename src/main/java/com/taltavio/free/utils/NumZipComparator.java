/*
 * Orders zip entries by their names alone, handing each pair of names to a NumStringComparator.
 */
package com.taltavio.free.utils;

import java.util.Comparator;
import java.util.zip.ZipEntry;

public class NumZipComparator implements Comparator<ZipEntry> {
	@Override
	public int compare(ZipEntry entry1, ZipEntry entry2) {		
		String name1 = entry1.getName();
		String name2 = entry2.getName();
		return new NumStringComparator().compare(name1, name2);
	}
}
