package com.taltavio.free.utils.filters;

import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts exactly the files TaltavioUtils.isComic reports as comics.
 */
public class ComicFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return TaltavioUtils.isComic(file);
	}
}
