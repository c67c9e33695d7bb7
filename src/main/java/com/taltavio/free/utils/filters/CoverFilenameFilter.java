/*
 * Accepts a directory entry only when TaltavioUtils.isCoverImage approves its name; the directory
 * argument is never consulted.
 */
package com.taltavio.free.utils.filters;

import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;
import java.io.FilenameFilter;

public class CoverFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		return TaltavioUtils.isCoverImage(filename);
	}
}
