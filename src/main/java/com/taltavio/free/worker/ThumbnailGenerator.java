/*
 * Builds a thumbnail for a comic or a folder of comics and stores it under the app cache
 * directory, returning null whenever no new image was made. An existing cache file with the name
 * from TaltavioUtils.getThumbnailFilename stops the work early. A plain folder, not detected as a
 * DIR comic, uses its first cover image three times, or else up to three cached thumbnails of the
 * comics inside it, combined by ThumbnailUtils.createDirectoryThumbnail. Anything else goes to the
 * handler for its format, with CBR and CBZ each falling back to the other, and that handler's
 * extractCover supplies the image.
 */
package com.taltavio.free.worker;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.taltavio.free.formats.CBRHandler;
import com.taltavio.free.formats.CBZHandler;
import com.taltavio.free.formats.DirHandler;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.types.ComicFormatType;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.filters.ComicFileFilter;
import com.taltavio.free.utils.filters.CoverFilenameFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailGenerator {

	private static final String TAG = ThumbnailGenerator.class.getName();

	// Full dir path to the cache directory
	private File mCacheDir;
	private float mDpToPxRatio;

	public ThumbnailGenerator() {
		mCacheDir = ContextConstants.getInstance().CACHE_DIR;
		// Scale factor applied to the constant thumbnail sizes when rendering covers.
		mDpToPxRatio = ContextConstants.getInstance().PX_TO_DP_RATIO;
	}

	public Bitmap buildThumbnail(File f) {
		Bitmap actualThumbnail = null;

		// Without a source or a usable cache directory nothing can be stored, so null is returned.
		if (f == null || mCacheDir == null || !mCacheDir.isDirectory()) {
			actualThumbnail = null;
		} else {
			String thumbnailFilename = TaltavioUtils.getThumbnailFilename(f);

			// A cached file also yields null, so a bitmap comes back only when this call built
			// one.
			if (new File(mCacheDir, thumbnailFilename).exists()) {
				// Don't rebuild thumbnails that already exist
				actualThumbnail = null;
			} else if (f.isDirectory()
					&& ComicFormatType.getComicFormatTypeFromFile(f) != ComicFormatType.DIR) {
				File[] coverFiles;
				coverFiles = f.listFiles(new CoverFilenameFilter());

				// listFiles returns null when the folder cannot be read, which gives no thumbnail.
				if (coverFiles == null) {
					actualThumbnail = null;
				} else {
					if (coverFiles.length > 0) {
						// With several covers, whichever listFiles returns first is used; that
						// order is unspecified.
						File coverToUse = coverFiles[0];

						ArrayList<Bitmap> comicThumbnails = new ArrayList<Bitmap>();

						Bitmap covers[] = new Bitmap[3];

						// Use three copies of the cover
						Bitmap smallCoverImage = ThumbnailUtils
								.createComicThumbnailWithBorder(ImageUtils
										.createScaledImage(
												coverToUse.getAbsolutePath(),
												ThumbnailUtils.THUMBNAIL_IMG_WIDTH * mDpToPxRatio,
												ThumbnailUtils.THUMBNAIL_IMG_HEIGHT * mDpToPxRatio));

						if (smallCoverImage != null) {
							covers[0] = smallCoverImage;
							// The one scaled cover fills all three slots, so the folder image
							// still shows a stack of three.
							covers[1] = Bitmap.createBitmap(smallCoverImage);
							covers[2] = Bitmap.createBitmap(smallCoverImage);
						} else {
							// A cover that cannot be scaled abandons the folder thumbnail
							// entirely, and nothing is cached.
							return null;
						}

						for (Bitmap b : covers) {
							comicThumbnails.add(b);
						}

						actualThumbnail = ThumbnailUtils
								.createDirectoryThumbnail(comicThumbnails);

						ImageUtils.writeBitmapToCache(actualThumbnail, mCacheDir,
								thumbnailFilename);
					} else {
						File[] comicFiles;
						comicFiles = f.listFiles(new ComicFileFilter());

						// Without a cover image, at least two comic files are needed before a
						// stack is attempted.
						if (comicFiles != null && comicFiles.length >= 2) {
							Bitmap covers[] = new Bitmap[3];
							// covercount is the index of the last filled slot: -1 means empty, and
							// covercount + 1 is the number collected.
							int covercount = -1;

							// Collect up to three cached comic thumbnails
							for (File comicFile : comicFiles) {
								// Stops after three hits and skips comics with no cached
								// thumbnail, so five comics with only the second and fourth cached
								// give two covers.
								if (covercount + 1 < covers.length) {
									Bitmap b = fetchComicBitmap(comicFile);

									if (b != null) {
										covers[++covercount] = b;
									}
								} else {
									break;
								}
							}

							// With fewer than two thumbnails nothing is written, so a later call
							// is not cut short by the cache check.
							if (covercount + 1 >= 2) {
								ArrayList<Bitmap> comicThumbnails = new ArrayList<Bitmap>();
								for (int x = 0; x <= covercount; x++) {
									comicThumbnails.add(covers[x]);
								}
								actualThumbnail = ThumbnailUtils
										.createDirectoryThumbnail(comicThumbnails);

								ImageUtils.writeBitmapToCache(actualThumbnail,
										mCacheDir, thumbnailFilename);
							} else {
								actualThumbnail = null;
							}
						} else {
							actualThumbnail = null;
						}
					}
				}

			} else {
				// Singular archive? do this
				actualThumbnail = null;

				ComicFormatType cft = ComicFormatType.getComicFormatTypeFromFile(f);

				try {
					// Grab a copy of the thumbnail
					if (cft == ComicFormatType.CBR) {
						// A CBR-labeled file whose CBR handler throws is retried as CBZ; an
						// exception from that fallback reaches the outer catch and yields null.
						try {
							actualThumbnail = new CBRHandler(f).extractCover(
									mCacheDir, thumbnailFilename);
						} catch (Exception e) {
							actualThumbnail = new CBZHandler(f).extractCover(
									mCacheDir, thumbnailFilename);
						}
					} else if (cft == ComicFormatType.CBZ) {
						try {
							actualThumbnail = new CBZHandler(f).extractCover(
									mCacheDir, thumbnailFilename);
						} catch (Exception e) {
							actualThumbnail = new CBRHandler(f).extractCover(
									mCacheDir, thumbnailFilename);
						}
					} else if (cft == ComicFormatType.DIR) {
						actualThumbnail = new DirHandler(f).extractCover(mCacheDir,
								thumbnailFilename);
					}

				} catch (Exception e) {
					actualThumbnail = null;
				}
			}
		}

		return actualThumbnail;
	}

	/**
	 * Loads a comic's cached thumbnail by its cache filename, returning null if the file is
	 * absent, unreadable or not decodable.
	 */
	private Bitmap fetchComicBitmap(File file) {
		Bitmap comicBitmap = null;

		if (file != null && mCacheDir != null) {
			String filename = TaltavioUtils.getThumbnailFilename(file);

			try {
				File f = new File(mCacheDir, filename);
				if (f != null && f.exists()) {
					// try-with-resources closes the stream even when decoding throws.
					try (FileInputStream is = new FileInputStream(f)) {
						BitmapDrawable b = (BitmapDrawable) BitmapDrawable
								.createFromStream(is, "src");
						if (b != null) {
							comicBitmap = b.getBitmap();
						}
					}
				}
			} catch (IOException e) {
				comicBitmap = null;
			}
		}

		return comicBitmap;
	}
}
