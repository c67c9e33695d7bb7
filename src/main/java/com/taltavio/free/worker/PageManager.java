package com.taltavio.free.worker;

import android.graphics.Bitmap;

import com.taltavio.free.data.Comic;
import com.taltavio.free.exceptions.NotAComicException;
import com.taltavio.free.formats.CBRHandler;
import com.taltavio.free.formats.CBZHandler;
import com.taltavio.free.formats.DirHandler;
import com.taltavio.free.formats.FormatHandler;
import com.taltavio.free.types.ComicFormatType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipException;

/**
 * Keeps a small map of decoded pages around the current page; neighbours are decoded on background
 * threads that write into the same map.
 */
public class PageManager {

	/**
	 * The cache holds at most the current page plus one page on each side.
	 */
	public static final int BUFFER_SIZE = 3;
	public static final int TRANSITION_DURATION = 500;
	/**
	 * A page that could not be fetched is tried this many times in all, RETRY_WAIT ms apart.
	 */
	private static final int MAX_TRIES = 10;
	private static final int RETRY_WAIT = 100;

	private static final String TAG = PageManager.class.getName();

	private final File mComic;
	// which format handler are we using? check the file format for clues
	private FormatHandler mFormatHandler = null;
	// Current page, set this when reconstructing the pagemanager
	private int mCurrentPage;
	private int mLayoutWidth;
	private int mLayoutHeight;
	private final int mNumPages;
	private volatile ConcurrentMap<Integer, Bitmap> mPageMap;
	private volatile Thread mBufferThread;
	private volatile Thread mNextThread;
	private volatile Thread mPrevThread;
	private boolean mRotateWide;

	/**
	 * Uses the same fallback between archive types as the other handlers, since a file's label may
	 * not match its contents.
	 */
	public PageManager(File comic, int currentPage, int layoutWidth,
			int layoutHeight, boolean rotateWide) throws ZipException,
			IOException {

		// Set the comic
		mComic = comic;

		// If it's a mislabeled file, try discovering it 'naturally'
		if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.CBZ) {
			try {
				mFormatHandler = new CBZHandler(mComic);
			} catch (Exception f) {
				try {
					mFormatHandler = new CBRHandler(mComic);
				} catch (Exception g) {
				}
			}
		} else if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.CBR) {
			try {
				mFormatHandler = new CBRHandler(mComic);
			} catch (Exception f) {
				try {
					mFormatHandler = new CBZHandler(mComic);
				} catch (Exception g) {
				}
			}
		} else if (ComicFormatType.getComicFormatTypeFromFile(comic) == ComicFormatType.DIR) {
			try {
				mFormatHandler = new DirHandler(mComic);
			} catch (NotAComicException g) {
			}
		}

		if (mFormatHandler == null) {
			throw new IOException("Not a readable comic: " + comic);
		}

		mLayoutWidth = layoutWidth;
		mLayoutHeight = layoutHeight;
		// Must run after the layout size is stored, because rotation is decided from it.
		setRotateWide(rotateWide);
		mNumPages = mFormatHandler.getNumPages();
		mCurrentPage = currentPage;
		// The map must exist before getPage and bufferImages, which both write into it.
		mPageMap = new ConcurrentHashMap<Integer, Bitmap>();

		// Buffer the current page
		getPage(currentPage);
		// And also any other pages we might want to read
		bufferImages(currentPage);
	}

	public File getComic() {
		return mComic;
	}

	/**
	 * Returns false if the file is gone or no longer looks like a comic; any exception from these
	 * checks also counts as failure.
	 */
	public boolean testIntegrity() {
		boolean result = true;

		// Test if the file still exists
		try {
			if (!mComic.exists()) {
				result = false;
			} else if (ComicFormatType.getComicFormatTypeFromFile(mComic) == null) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Refills the cache only when it was fully emptied; a partly filled map is left as it is.
	 */
	public void onResume() {
		// Buffer the current page
		if (mPageMap != null && mPageMap.isEmpty()) {
			getPage(mCurrentPage);
			// And also any other pages we might want to read
			bufferImages(mCurrentPage);
		}
	}

	/**
	 * Recycles every cached bitmap and drops the map. Thread references are only cleared; running
	 * threads check mPageMap for null before storing.
	 */
	public void destroy() {
		// Release the bitmap buffer
		mBufferThread = null;
		mNextThread = null;
		mPrevThread = null;
		for (Integer i : mPageMap.keySet()) {
			mPageMap.get(i).recycle();
			mPageMap.remove(i);
		}
		mPageMap = null;

		System.gc();
	}

	public void setLayoutWidth(int layoutWidth) {
		this.mLayoutWidth = layoutWidth;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.mLayoutHeight = layoutHeight;
	}

	public Bitmap getPage(int currentPage) {

		Bitmap page = null;

		List<Bitmap> pages = mFormatHandler.getPages(currentPage, 1,
				mLayoutWidth, mLayoutHeight, null, isRotateWide());
		if (pages != null && pages.size() > 0) {
			// putIfAbsent keeps a bitmap that is already cached, so the cached one is returned,
			// not the one just decoded.
			mPageMap.putIfAbsent(currentPage, pages.get(0));
			page = mPageMap.get(currentPage);
		}

		return page;
	}

	/**
	 * Drops every cached page except the current one, then fetches up to BUFFER_SIZE pages on a
	 * background thread, starting one page before startingPage.
	 */
	private void bufferImages(int startingPage) {
		final int bufferStart;
		final int pagesToFetch;

		if (mPageMap != null) {
			// Flush stuff we don't need anymore
			for (Integer i : mPageMap.keySet()) {
				if (i != mCurrentPage) {
					mPageMap.get(i).recycle();
					mPageMap.remove(i);
				}
			}

			System.gc();

			if (startingPage - 1 < 0) {
				bufferStart = 0;
			} else {
				bufferStart = startingPage - 1;
			}
			// Clamps to the end: with 10 pages and startingPage 9, bufferStart is 8 and only 2
			// pages are fetched.
			if ((bufferStart + BUFFER_SIZE) - 1 >= mNumPages) {
				pagesToFetch = mNumPages - bufferStart;
			} else {
				pagesToFetch = BUFFER_SIZE;
			}

			// Set up thread
			mBufferThread = new Thread("BufferImageSet") {
				@Override
				public void run() {
					List<Bitmap> pages;

					// Ignore current page
					ArrayList<Integer> ignoredPages = new ArrayList<Integer>();
					// getPage has already loaded the current page, so the handler is told to skip
					// it; null entries in the result are skipped below.
					ignoredPages.add(mCurrentPage);

					// Tried again, up to MAX_TRIES times in all, until the pages are fetched
					pages = mFormatHandler.getPages(bufferStart, pagesToFetch,
							mLayoutWidth, mLayoutHeight, ignoredPages,
							isRotateWide());

					// A null result is retried a few times, a short wait apart.
					int tries = 1;
					while (pages == null && waitToRetry(tries++)) {
						pages = mFormatHandler.getPages(bufferStart,
								pagesToFetch, mLayoutWidth, mLayoutHeight,
								ignoredPages, isRotateWide());
					}

					// destroy may drop the map meanwhile, so it is read once.
					ConcurrentMap<Integer, Bitmap> pageMap = mPageMap;
					if (pageMap != null && pages != null) {
						// Assuming that the pages are only fetched if there are
						// actually available pages
						for (int i = 0; i < pages.size(); i++) {
							if (pages.get(i) != null) {
								// Result index i maps to page bufferStart + i.
								int pageNum = bufferStart + i;
								pageMap.putIfAbsent(pageNum, pages.get(i));
							}
						}
					}
				}
			};

			mBufferThread.start();
		}
	}

	/**
	 * When the cache is full, this evicts the lowest page of the run below the current page,
	 * unless that run stops at current - 1. It then fetches the first uncached page at or after
	 * the current one.
	 */
	private void bufferNextPage() {
		if (mPageMap != null) {
			int flushPage;

			if (mPageMap.size() == BUFFER_SIZE) {
				// Example: after advancing to 5 with {3,4,5} cached, page 3 is evicted and page 6
				// is fetched.
				for (flushPage = mCurrentPage; mPageMap
						.containsKey(flushPage - 1); flushPage--) {
					;
				}

				if (flushPage < (mCurrentPage - 1)) {
					mPageMap.get(flushPage).recycle();
					mPageMap.remove(flushPage);
				} else {
					// In this case, cache scheme is already perfect
					return;
				}
			}

			for (int pageToBuffer = mCurrentPage; pageToBuffer < mNumPages; pageToBuffer++) {
				if (!mPageMap.containsKey(pageToBuffer)) {
					// Don't go out of bounds, lel
					if (pageToBuffer < mNumPages) {
						final int pageToFetch = pageToBuffer;

						// Set up thread
						mNextThread = new Thread("BufferNextImage") {
							@Override
							public void run() {
								List<Bitmap> page;

								// Tried again, up to MAX_TRIES times in all, until the page is fetched
								page = mFormatHandler.getPages(pageToFetch,
										1, mLayoutWidth, mLayoutHeight, null,
										isRotateWide());

								int tries = 1;
								while (page == null && waitToRetry(tries++)) {
									page = mFormatHandler
											.getPages(pageToFetch, 1,
													mLayoutWidth, mLayoutHeight,
													null, isRotateWide());
								}

								ConcurrentMap<Integer, Bitmap> pageMap = mPageMap;
								if (pageMap != null && page != null) {
									pageMap.putIfAbsent(pageToFetch,
											page.get(0));
								}
							}
						};

						mNextThread.start();
					}
					// Only one page is fetched per call.
					break;
				}
			}
		}
	}

	/**
	 * Mirror of bufferNextPage. It evicts the highest page of the run above the current page, then
	 * fetches the first uncached page at or before it.
	 */
	private void bufferPrevPage() {
		if (mPageMap != null) {
			int flushPage;

			if (mPageMap.size() == BUFFER_SIZE) {
				for (flushPage = mCurrentPage; mPageMap
						.containsKey(flushPage + 1); flushPage++) {
					;
				}

				if (flushPage > (mCurrentPage + 1)) {
					mPageMap.get(flushPage).recycle();
					mPageMap.remove(flushPage);
				} else {
					// In this case, cache scheme is already perfect
					return;
				}
			}

			for (int pageToBuffer = mCurrentPage; pageToBuffer >= 0; pageToBuffer--) {
				if (!mPageMap.containsKey(pageToBuffer)) {
					// Don't go out of bounds, lel
					if (pageToBuffer >= 0) {
						final int pageToFetch = pageToBuffer;

						// Set up thread
						mPrevThread = new Thread("BufferPrevImage") {
							@Override
							public void run() {
								List<Bitmap> page;

								// Tried again, up to MAX_TRIES times in all, until the page is fetched
								page = mFormatHandler.getPages(pageToFetch,
										1, mLayoutWidth, mLayoutHeight, null,
										isRotateWide());

								int tries = 1;
								while (page == null && waitToRetry(tries++)) {
									page = mFormatHandler
											.getPages(pageToFetch, 1,
													mLayoutWidth, mLayoutHeight,
													null, isRotateWide());
								}

								ConcurrentMap<Integer, Bitmap> pageMap = mPageMap;
								if (pageMap != null && page != null) {
									pageMap.putIfAbsent(pageToFetch,
											page.get(0));
								}
							}
						};

						mPrevThread.start();
					}
					break;
				}
			}
		}
	}

	/**
	 * Waits before another try at pages that could not be fetched. Returns false once tries have
	 * been made MAX_TRIES times, or when the manager was destroyed or the wait interrupted.
	 */
	private boolean waitToRetry(int tries) {
		if (tries >= MAX_TRIES || mPageMap == null) {
			return false;
		}
		try {
			Thread.sleep(RETRY_WAIT);
		} catch (InterruptedException e) {
			return false;
		}
		return mPageMap != null;
	}

	public Bitmap getCurrentPage() {
		return mPageMap.get(mCurrentPage);
	}

	public Bitmap getPrevPageFromCache() {
		return mPageMap.get(mCurrentPage - 1);
	}

	public Bitmap getNextPageFromCache() {
		return mPageMap.get(mCurrentPage + 1);
	}

	/**
	 * Returns file to fullsize image
	 */
	public File getCurrentPageFullsize() {
		return mFormatHandler.getFullSizeFile(getCurrentPageNum());
	}

	/**
	 * Advances the currently available page
	 * 
	 * @return False if we've hit the end of the comic
	 */
	public boolean advancePage() {
		boolean result = true;

		// Page indices run from 0 to mNumPages - 1.
		if (mCurrentPage + 1 >= mNumPages) {
			result = false;
		} else {
			mCurrentPage += 1;
			bufferNextPage();
		}

		return result;
	}

	/**
	 * Rewinds the currently available page
	 * 
	 * @return False if we've hit the beginning of the comic
	 */
	public boolean retreatPage() {
		boolean result = true;

		if (mCurrentPage - 1 < 0) {
			result = false;
		} else {
			mCurrentPage -= 1;
			bufferPrevPage();
		}

		return result;
	}

	public int getNumPages() {
		return mNumPages;
	}

	public int getCurrentPageNum() {
		return mCurrentPage;
	}

	/**
	 * Jumping rebuilds the cache around the new page and drops every other cached page.
	 */
	public void setCurrentPageNum(int pageNum) {
		mCurrentPage = pageNum;
		// Buffer the current page
		getPage(mCurrentPage);
		// And also any other pages we might want to read
		bufferImages(mCurrentPage);
	}

	public boolean isAtBeginning() {
		return mCurrentPage == 0;
	}

	public boolean isAtEnd() {
		return mCurrentPage >= mNumPages - 1;
	}

	public void updateComic(Comic comic) {
		if (comic != null) {
			comic.setNumPages(getNumPages());
			comic.setCurrentPage(getCurrentPageNum());
		}
	}

	public boolean isRotateWide() {
		return mRotateWide;
	}

	/**
	 * A landscape layout (width > height) always forces false. This reads the stored layout size,
	 * so set width and height first.
	 */
	public void setRotateWide(boolean rotateWide) {
		// Wide pages are never rotated in a landscape layout
		if(mLayoutWidth > mLayoutHeight){
			mRotateWide = false;
		} else {
			mRotateWide = rotateWide;
		}
	}
}
