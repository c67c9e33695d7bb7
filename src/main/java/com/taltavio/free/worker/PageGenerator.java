/*
 * Opens a comic with a format handler picked from its detected type, and renders single pages from
 * it as scaled bitmaps or bordered thumbnails. The constructor tries the handler matching the type
 * first and, for CBZ or CBR, falls back to the other archive handler when that one throws. Any
 * other type, or failure of every attempt, ends in IllegalArgumentException. The page count is
 * read once at construction, and each rendering call is checked against it.
 */
package com.taltavio.free.worker;

import android.graphics.Bitmap;

import com.taltavio.free.exceptions.NotAComicException;
import com.taltavio.free.formats.CBRHandler;
import com.taltavio.free.formats.CBZHandler;
import com.taltavio.free.formats.DirHandler;
import com.taltavio.free.formats.FormatHandler;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.types.ComicFormatType;
import com.taltavio.free.utils.ContextConstants;

import java.io.File;

public class PageGenerator {

	private static final String TAG = PageGenerator.class.getName();

	// which format handler are we using? check the file format for clues
	private FormatHandler mFormatHandler = null;
	private int mNumPages;

	public PageGenerator(File comic) {
		if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.CBZ) {
			// If it's a mislabeled file, try discovering it 'naturally'
			try {
				mFormatHandler = new CBZHandler(comic);
			} catch (Exception e) {
				// A CBZ-labeled file that the CBZ handler rejects may still open as CBR; if that
				// also throws, the handler stays null.
				try {
					mFormatHandler = new CBRHandler(comic);
				} catch (Exception f) {
				}
			}
		} else if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.CBR) {
			// If it's a mislabeled file, try discovering it 'naturally'
			try {
				mFormatHandler = new CBRHandler(comic);
			} catch (Exception e) {
				try {
					mFormatHandler = new CBZHandler(comic);
				} catch (Exception f) {
				}
			}
		} else if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.DIR) {
			try {
				mFormatHandler = new DirHandler(comic);
			} catch (NotAComicException e) {
			}
		}

		if (mFormatHandler == null) {
			throw new IllegalArgumentException("Not a readable comic: " + comic);
		}

		mNumPages = mFormatHandler.getNumPages();
	}

	public int getNumPages() {
		return mNumPages;
	}

	public Bitmap generateScaledImage(int pageNum, int width, int height) {
		Bitmap b = null;

		// Out-of-range pages and non-positive sizes return null without reaching the handler; with
		// 10 pages, pageNum 10 gives null.
		if (pageNum < mNumPages && pageNum >= 0 && width > 0 && height > 0) {
			b = mFormatHandler.getPage(pageNum, width, height, true);
		}

		return b;
	}

	public void generateTiledImage() {

	}

	public Bitmap generatePageThumbnailImage(int pageNum) {
		float pxToDpRatio = ContextConstants.getInstance().PX_TO_DP_RATIO;

		// Size is the constant times the density ratio, truncated: a constant of 100 with ratio
		// 1.5 gives 150 px.
		int pageThumbnailWidth = (int) (ThumbnailUtils.PAGE_THUMBNAIL_IMG_WIDTH * pxToDpRatio);
		int pageThumbnailHeight = (int) (ThumbnailUtils.PAGE_THUMBNAIL_IMG_HEIGHT * pxToDpRatio);

		Bitmap b = generateScaledImage(pageNum, pageThumbnailWidth,
				pageThumbnailHeight);

		if (b == null) {
			return null;
		} else {
			return ThumbnailUtils.createPageThumbnailWithBorder(b);
		}
	}
}
