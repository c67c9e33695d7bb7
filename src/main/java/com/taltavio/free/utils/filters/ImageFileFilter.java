/*
 * Accepts a name whenever ImageFormatType.getImageFormatType returns a non-null format for it; the
 * directory is ignored.
 */
package com.taltavio.free.utils.filters;

import com.taltavio.free.types.ImageFormatType;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		return ImageFormatType.getImageFormatType(filename) != null;
	}
}
