/*
 * Immutable row value that FileBrowser.refresh builds for each listed file, with the percentage
 * from getPercentComplete, before it sorts the rows and hands them to the adapter.
 */
package com.taltavio.free.data;

import java.io.File;

/**
 * One row of the file browser: a file and how much of it has been read, from 0 to 100.
 */
public class FileBrowserEntry {
	private final File file;
	private final int percentComplete;

	public FileBrowserEntry(File file, int percentComplete) {
		this.file = file;
		this.percentComplete = percentComplete;
	}

	public File getFile() {
		return file;
	}

	public int getPercentComplete() {
		return percentComplete;
	}
}
