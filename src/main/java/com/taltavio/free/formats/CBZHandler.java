/*
 * Reads comic pages from a zip archive opened once in the constructor and kept in mCBZ for later
 * reads. Image entries are collected and sorted once, and a page number is an index into that
 * sorted list. getPages and getFullSizeFile copy an entry into a cache file named by
 * TaltavioUtils.getPageFilename and reuse the file if it exists; getPages then decodes it through
 * ImageUtils and records it in a bounded map. extractCover decodes the first page straight from
 * the zip, adds a border and writes it to the cache.
 */
package com.taltavio.free.formats;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.types.ImageFormatType;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.NumZipComparator;
import com.taltavio.free.utils.ZipEntryComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class CBZHandler implements FormatHandler {
    private static final String TAG = CBZHandler.class.getName();

    /**
     * mFile is used only to build cache filenames, while the open mCBZ is what entries are read
     * from.
     */
    private final File mFile;
    private final ZipFile mCBZ;
    private final File mCacheDir;
    /**
     * Holds image entries in sorted order, so index i is page i for getPages, extractCover and
     * getFullSizeFile.
     */
    private final ArrayList<ZipEntry> mZipEntries;
    /**
     * Equals the number of image entries and may be 0, since the constructor does not reject an
     * archive without images.
     */
    private final int mNumPages;
    /**
     * Keys are page numbers. TreeMap ordering makes firstEntry the lowest-numbered page, and that
     * page is the one evicted.
     */
    private TreeMap<Integer, File> mTempFileMap;
    private final float mDpToPxRatio;

    public CBZHandler(File cbz) throws ZipException, IOException {
        mFile = cbz;
        mCBZ = new ZipFile(cbz);
        mCacheDir = ContextConstants.getInstance().CACHE_DIR;
        Enumeration<? extends ZipEntry> entries = mCBZ.entries();
        ZipEntry entry = null;
        int counter = 0;

        mZipEntries = new ArrayList<ZipEntry>();

        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            // Names that getImageFormatType does not recognise return null; they are skipped and
            // are not counted as pages.
            ImageFormatType type = ImageFormatType.getImageFormatType(entry.getName());

            if (type != null) {
                mZipEntries.add(entry);
                counter++;
            }
        }

        // Check if the entries are numbers
        boolean numCheck = true;

        for (int i = 0; i < mZipEntries.size(); i++) {
            String s = mZipEntries.get(i).getName();

            // A single non-numeric name makes the whole list fall back to ZipEntryComparator;
            // NumZipComparator is used only when every name passes isNumeric.
            if (!TaltavioUtils.isNumeric(s)) {
                numCheck = false;
                break;
            }
        }

        if (numCheck) {
            Collections.sort(mZipEntries, new NumZipComparator());
        } else {
            Collections.sort(mZipEntries, new ZipEntryComparator());
        }

        mNumPages = counter;
        mTempFileMap = new TreeMap<Integer, File>();
        mDpToPxRatio = ContextConstants.getInstance().PX_TO_DP_RATIO;
    }

    @Override
    public int getNumPages() {
        return mNumPages;
    }

    @Override
    public Bitmap getPage(int pageNum, int desiredWidth, int desiredHeight, boolean rotateWide) {
        Bitmap bitmap = null;

        // Out-of-range page numbers return null without touching the cache.
        if (pageNum >= 0 && pageNum < getNumPages()) {
            List<Bitmap> bitmaps = getPages(pageNum, 1, desiredWidth, desiredHeight, null, rotateWide);

            if (bitmaps != null && bitmaps.size() != 0) {
                bitmap = bitmaps.get(0);
            }
        }

        return bitmap;
    }

    @Override
    public List<Bitmap> getPages(int offset, int amount, int desiredWidth, int desiredHeight, List<Integer> ignoredPages, boolean rotateWide) {
        List<Bitmap> bitmaps = null;

        // The whole range must fit. With 10 pages, offset 8 and amount 3 gives 11 > 10, so the
        // result is null; amount 0 gives an empty list.
        if (offset >= 0 && (offset + amount) <= getNumPages()) {
            bitmaps = new ArrayList<Bitmap>();

            for (int i = offset; i < (offset + amount) && i < getNumPages(); i++) {
                if (ignoredPages != null && ignoredPages.contains(i)) {
                    // The null placeholder keeps positions aligned, so element j of the result is
                    // page offset + j.
                    bitmaps.add(null); // Keep the page size the same
                } else {
                    // Check if the file exists
                    File tempFile = new File(mCacheDir, (TaltavioUtils.getPageFilename(mFile, i) + ".tmp"));
                    boolean hasTempFile = true;

                    // An existing cache file is taken as complete; writeToFile deletes its file on
                    // failure, so no partial copy remains to be reused.
                    if (!tempFile.exists()) {
                        hasTempFile = writeToFile(mZipEntries.get(i), tempFile);
                    }

                    if (hasTempFile) {
                        Bitmap b = ImageUtils.getScaledPageFromFile(tempFile, desiredWidth, desiredHeight, rotateWide);

                        if (b == null) {
                            // If any of the pages are null then the sequence is broken, return null for the whole thing.
                            bitmaps = null;
                            // Pages decoded earlier in this call are dropped from the result too;
                            // the caller gets null, not a shorter list.
                            break;
                        } else {
                            bitmaps.add(b);

                            // Add to the tempFileMap so we can remove it later
                            if (!mTempFileMap.containsKey(i)) {
                                // Once the map is full, the lowest-numbered tracked page's file is
                                // deleted before a new one is recorded. For example, with pages
                                // 2..N held, adding page 40 removes page 2's file.
                                if (mTempFileMap.size() == MAX_TEMP_FILES) {
                                    Map.Entry<Integer, File> e = mTempFileMap.firstEntry();
                                    File oldFileRef = e.getValue();

                                    oldFileRef.delete();
                                    mTempFileMap.remove(e.getKey());
                                }

                                // The key is the absolute page number i, not its position in the
                                // result.
                                mTempFileMap.put(i, tempFile);
                            }
                        }
                    } else {
                        bitmaps = null;
                        break;
                    }
                }
            }
        }

        return bitmaps;
    }

    @Override
    public Bitmap extractCover(File dest, String filename) {
        Bitmap coverImage = null;

        // The page-count check keeps mZipEntries.get(0) from running on an empty list.
        if (dest == null || mNumPages <= 0) {
            // No cover if no bloody path!
        } else {
            ZipEntry entry = mZipEntries.get(0);

            // Thumbnail size in dp times the ratio, truncated by the cast: a width of 100 with
            // ratio 1.5 gives 150 px.
            int thumbnailImgWidth = (int)(ThumbnailUtils.THUMBNAIL_IMG_WIDTH * mDpToPxRatio);
            int thumbnailImgHeight = (int)(ThumbnailUtils.THUMBNAIL_IMG_HEIGHT * mDpToPxRatio);
            Bitmap scaledImage = getScaledPageFromZipEntry(entry, thumbnailImgWidth, thumbnailImgHeight, true);

            coverImage = ThumbnailUtils.createComicThumbnailWithBorder(scaledImage);

            if (coverImage != null) {
                ImageUtils.writeBitmapToCache(coverImage, dest, filename);
                // scaledImage is recycled only when a cover was produced and written.
                scaledImage.recycle();
            }
        }

        return coverImage;
    }

    /**
     * Copies in 1 KB chunks. Returns true only if the copy finished and the streams closed without
     * an IOException; otherwise no partial file is left behind.
     */
    private boolean writeToFile(ZipEntry zipEntry, File dest) {
        boolean result = false;

        // Try-with-resources closes both streams. A failure on close also reaches the catch and
        // turns the result back to false, even after result was set to true.
        try (InputStream zis = mCBZ.getInputStream(zipEntry);
                FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] bytes = new byte[1024];
            int read = 0;

            while ((read = zis.read(bytes)) != -1) {
                fos.write(bytes, 0, read);
            }

            result = true;

            fos.flush();
        } catch (IOException ioe) {
            result = false;
        }

        // Deleting on failure keeps a half-written page from being reused as complete by getPages
        // or getFullSizeFile.
        if (!result) {
            dest.delete();
        }

        return result;
    }

    /**
     * Decodes straight from the zip in two passes: a bounds-only decode to read the size, then a
     * subsampled full decode, followed by an optional matrix scale and rotate. Returns null on
     * IOException or when the size cannot be read.
     */
    public Bitmap getScaledPageFromZipEntry(ZipEntry zipEntry, int width, int height, boolean rotateWide) {
        Bitmap bitmap = null;

        try {
            InputStream zis = mCBZ.getInputStream(zipEntry);

            // Get image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(zis, null, options);

            // Reset
            zis.close();
            // The first decode consumed the stream, so a fresh one is opened for the real decode.
            zis = mCBZ.getInputStream(zipEntry);

            int srcWidth = options.outWidth;
            int srcHeight = options.outHeight;

            // A bounds decode of data BitmapFactory cannot read leaves the dimensions unset, and
            // such an entry gives null.
            if (srcHeight <= 0 || srcWidth <= 0) {
                zis.close();
                return null;
            }

            float desiredScale = 1.0f;
            int inSampleSize = 1;
            boolean isLandscape = false;

            // Calculate inSampleSize from the source width, compared with the target width for
            // portrait pages and with the target height for landscape pages (which may be rotated).
            if (srcWidth < srcHeight) {
                // Clamping the target width to the source width means a page is never enlarged.
                // For example, 2000x3000 with width 480 halves to 1000x1500 and then 500x750
                // (inSampleSize 4); with height 800 the scale is min(0.96, 1.07) = 0.96.
                if (width > srcWidth) {
                    width = srcWidth;
                }

                while ((srcWidth / 2) > width) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    inSampleSize *= 2;
                }

                // Use the bitmap width and view width
                desiredScale = Math.min(((float)width / (float)srcWidth), ((float)height / (float)srcHeight));
            } else {
                // For wide pages the axes are swapped so the result fits once turned 90°. For
                // example, 3000x2000 with height 800 halves once to 1500x1000 (inSampleSize 2);
                // with width 480 the scale is min(480/1000, 800/1500) = 0.48.
                if (height > srcWidth) {
                    height = srcWidth;
                }

                while ((srcWidth / 2) > height) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    inSampleSize *= 2;
                }

                // Use the bitmap height and view width
                desiredScale = Math.min(((float)width / (float)srcHeight), ((float)height / (float)srcWidth));

                isLandscape = true;
            }

            // Determine how much to scale down the image
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            // inScaled false stops density scaling on top of inSampleSize, and RGB_565 uses 2
            // bytes per pixel with no alpha.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(zis, null, options);

            zis.close();

            if (bitmap == null) {
                bitmap = null;
            } else {
                // If we're not scaling down the image there's no point to do it again
                if (desiredScale < 1.0) {
                    // Create a matrix for the scaling and add the scaling data
                    Matrix matrix = new Matrix();
                    matrix.postScale(desiredScale, desiredScale);

                    // The page is rotated only when it is landscape and the caller passed
                    // rotateWide.
                    if (rotateWide && isLandscape) {
                        matrix.postRotate(90.0f);
                    }

                    // Create a new bitmap and scale the original bitmap to it
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The subsampled original is recycled once the scaled copy exists, so only one
                    // bitmap is returned.
                    bitmap.recycle();
                    bitmap = scaledBitmap;
                }
            }
        } catch (IOException ioe) {
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    public File getFullSizeFile(int pageNum) {
        File f = null;
        String filename = TaltavioUtils.getPageFilename(mFile, pageNum) + ".tmp";
        f = new File(mCacheDir, filename);

        // This uses the same cache path as getPages, so a file extracted here is reused there and
        // the other way round, but it is not added to mTempFileMap.
        if (!f.exists()) {
            boolean success = false;

            try {
                // An out-of-range pageNum throws from get, which the catch turns into a null
                // return.
                success = writeToFile(mZipEntries.get(pageNum), f);
            } catch (Exception e) {
                return null;
            }

            if (!success) {
                f = null;
            }
        }
        return f;
    }
}
