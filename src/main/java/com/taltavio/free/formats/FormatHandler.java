/*
 * Contract for each comic format: report a page count, decode single pages or a contiguous run at
 * a target size, extract a cover thumbnail, and return a page's full-size file.
 */
package com.taltavio.free.formats;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

public interface FormatHandler {

	public static final int MAX_TEMP_FILES = 10;

	public Bitmap extractCover(File dest, String filename);
	public int getNumPages();
	public Bitmap getPage(int pageNum, int desiredWidth, int desiredHeight, boolean rotateWide);
	public List<Bitmap> getPages(
			int offset,
			int amount,
			int desiredWidth,
			int desiredHeight,
			List<Integer> ignoredPage,
			boolean rotateWide);
	public File getFullSizeFile(int pageNum);
}
