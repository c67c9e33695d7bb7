/*
 * Serves a directory of image files as a comic whose pages are those images in sorted order.
 * Construction lists the directory through ImageFileFilter and sorts the result, rejecting null,
 * non-directory or image-less input with NotAComicException. The sorted array then maps each page
 * index to one file. Page and cover requests decode that file through
 * ImageUtils.getScaledPageFromFile, and the cover is also framed by ThumbnailUtils and written to
 * the cache.
 */
package com.taltavio.free.formats;

import android.graphics.Bitmap;

import com.taltavio.free.exceptions.NotAComicException;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.types.ImageFormatType;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.FileComparator;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.NumFileComparator;
import com.taltavio.free.utils.filters.ImageFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirHandler implements FormatHandler {

	private static String TAG = DirHandler.class.getName();

	private File mDir = null;
	private int mNumPages = 0;
	private File[] mFiles = null;
	private final float mDpToPxRatio;

	public DirHandler(File comic) throws NotAComicException {
		if (comic == null || (!comic.isDirectory()))
			throw new NotAComicException();

		mDir = comic;
		// This must run before any page access, since it fills mFiles and mNumPages, which the
		// other methods read.
		calculateNumPages();

		mDpToPxRatio = ContextConstants.getInstance().PX_TO_DP_RATIO;
	}

	public Bitmap extractCover(File dest, String filename) {
		Bitmap smallCoverImage = null;

		File f = mFiles[0];
		if ((f != null) && (ImageFormatType.getImageFormatTypeFromFile(f) != null)) {
			// The target box is THUMBNAIL_IMG_WIDTH by THUMBNAIL_IMG_HEIGHT multiplied by
			// mDpToPxRatio and truncated to int; passing true means a landscape cover comes back
			// rotated.
			smallCoverImage = ThumbnailUtils.createComicThumbnailWithBorder(ImageUtils.getScaledPageFromFile(
					f,
					(int) (ThumbnailUtils.THUMBNAIL_IMG_WIDTH * mDpToPxRatio),
					(int) (ThumbnailUtils.THUMBNAIL_IMG_HEIGHT * mDpToPxRatio),
					true));

			if (smallCoverImage == null) {
				smallCoverImage = null;
			} else {
				ImageUtils.writeBitmapToCache(smallCoverImage, dest, filename);
			}
		}

		return smallCoverImage;
	}

	public int getNumPages() {
		return mNumPages;
	}

	public void calculateNumPages() throws NotAComicException {
		// Get all files in directory
		mFiles = mDir.listFiles(new ImageFileFilter());

		// Check if files are legit
		if (mFiles == null || mFiles.length == 0)
			throw new NotAComicException();

		// Determine if file names are numerical, then we can use Num Comparator
		boolean numCheck = true;
		// A single name failing TaltavioUtils.isNumeric sends the whole array to FileComparator,
		// so the two orderings are never mixed.
		for (int i = 0; i < mFiles.length; i++) {
			String s = mFiles[i].getName();
			if (!TaltavioUtils.isNumeric(s)) {
				numCheck = false;
				break;
			}
		}

		if (numCheck) {
			Arrays.sort(mFiles, new NumFileComparator());
		} else {
			Arrays.sort(mFiles, new FileComparator());
		}

		this.mNumPages = mFiles.length;
	}

	public Bitmap getPage(int pageNum, int desiredWidth, int desiredHeight, boolean rotateWide) {
		Bitmap b = null;
		// Returns null for a negative or past-the-end page or a non-positive target size; for
		// example, with 5 pages, pageNum 5 is rejected.
		if (!(pageNum < 0)
				&& !(pageNum >= this.getNumPages())
				&& !(desiredWidth <= 0)
				&& !(desiredHeight <= 0)) {
			File f = mFiles[pageNum];
			if ((f != null) && ImageFormatType.getImageFormatTypeFromFile(f) != null) {
				b = ImageUtils.getScaledPageFromFile(f, desiredWidth, desiredHeight, rotateWide);
				if (b == null) {
					b = null;
				} else {
					System.gc();
				}
			}
		}
		return b;
	}

	@Override
	public List<Bitmap> getPages(int offset, int amount, int desiredWidth, int desiredHeight, List<Integer> ignoredPages, boolean rotateWide) {
		List<Bitmap> bitmaps = null;
		// The range offset to offset+amount-1 must fit within the pages; with 10 pages, offset 8
		// and amount 3 give 11 > 10 and return null, while an amount of zero gives an empty list.
		if (!(offset < 0) && !(offset + amount > getNumPages())) {
			bitmaps = new ArrayList<Bitmap>();
			for (int i = offset; i < offset + amount; i++) {
				// An ignored page keeps its slot as null, so list index i-offset still matches
				// page i.
				if ((ignoredPages != null) && ignoredPages.contains(i)) {
					bitmaps.add(null);
				} else {
					Bitmap b = getPage(i, desiredWidth, desiredHeight, rotateWide);
					// One failed decode discards the whole batch, so callers get every non-ignored
					// page or null.
					if (b == null)
						return null;
					bitmaps.add(b);
				}
			}
		}
		return bitmaps;
	}

	@Override
	public File getFullSizeFile(int pageNum) {
		// pageNum must already be within 0 to getNumPages()-1; only the file and format checks
		// yield null here.
		File f = mFiles[pageNum];
		if ((f == null) || ImageFormatType.getImageFormatTypeFromFile(f) == null) {
			f = null;
		}
		return f;
	}
}
