/*
 * Accepts only existing directories, and rejects a null path instead of failing on it.
 */
package com.taltavio.free.utils.filters;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		if (pathname == null) {
			return false;
		}

		return pathname.isDirectory();
	}
}
