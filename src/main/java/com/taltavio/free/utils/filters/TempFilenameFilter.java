package com.taltavio.free.utils.filters;

import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;
import java.io.FilenameFilter;

public class TempFilenameFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		// Only the name is tested with TaltavioUtils.isTemp; the directory is ignored.
		return TaltavioUtils.isTemp(filename);
	}
}
