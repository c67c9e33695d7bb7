package com.taltavio.free.formats;

import android.graphics.Bitmap;

import com.taltavio.free.exceptions.CorruptedFileException;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.types.ImageFormatType;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.FileHeaderComparator;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.NumHeaderComparator;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads RAR comics by extracting an image entry to a cache file and decoding it from there. Page
 * indices follow the sorted image entries, not archive order.
 */
public class CBRHandler implements FormatHandler {
    private final static String TAG = CBRHandler.class.getName();
    
    private File mCBR = null;
    private File mCacheDir = null;
    
    // Keep track of the files we use to extract pages to so that
    // we can delete older references sooner than later.
    private TreeMap<Integer, File> mTempFileMap = null;
    
    private final int mNumPages;
    private final float mDpToPxRatio;
    
    /**
     * The archive is opened only to count pages and is closed again. Throwing when no entry is an
     * image means a constructed handler always has at least one page.
     */
    public CBRHandler(File cbr) throws IOException, RarException, CorruptedFileException {
        mCBR = cbr;
        mCacheDir = ContextConstants.getInstance().CACHE_DIR;
        
        mTempFileMap = new TreeMap<Integer, File>();
        
        // Determine the total pages
        Archive archive = new Archive(mCBR);
        List<FileHeader> headers = archive.getFileHeaders();

        // Use this to make sure we only count valid image files in our
        // count.
        int count = 0;
        
        // Uses the same image filter as getSortedFileHeaders, so mNumPages equals the length of
        // the list that writeToFile indexes.
        for (int i = 0; i < headers.size(); i++) {
            FileHeader header = headers.get(i);
            ImageFormatType imgType = ImageFormatType.getImageFormatType(header.getFileNameString());
            
            if (imgType != null) {
                count++;
            }
        }
        
        mNumPages = count;
        
        if (mNumPages == 0) {
            // Bad, bail!
            archive.close();
            throw new CorruptedFileException();
        }
        
        archive.close();
        
        // Used as the multiplier from dp to pixels for the cover size.
        mDpToPxRatio = ContextConstants.getInstance().PX_TO_DP_RATIO;
    }
    
    @Override
    public int getNumPages() {
        return mNumPages;
    }

    @Override
    public Bitmap getPage(int pageNum, int desiredWidth, int desiredHeight, boolean rotateWide) {
        Bitmap bitmap = null;
        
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
        
        // The whole range must fit, or null is returned instead of a partial list. With 10 pages,
        // offset 8 and amount 3 gives null.
        if (offset >= 0 && (offset + amount) <= getNumPages()) {
            try {
                ArrayList<File> tempFiles = new ArrayList<File>();
                bitmaps = new ArrayList<Bitmap>();
                
                // We need to extract the files in one pass to speed everything up or else
                // we'll be reading in the archive for each page that we extract.

                int i = 0;
                // First pass: ensures a temp file per page. tempFiles stays aligned with request
                // positions, holding null for ignored or failed pages.
                for (i = offset; i < (offset + amount); i++) {
   
                    System.gc();
                    
                    // If the page is supposed to be ignored then null out the entry.
                    // If the page was already extracted then reuse it (as you just
                    // read it, you're probably going to look at the thumbs and reread
                    // it again in the future)
                    if (ignoredPages != null && ignoredPages.contains(i)) {
                        tempFiles.add(null);
                    } else {
                        // Check if file exists first!
                        File tempFile = new File(mCacheDir, TaltavioUtils.getPageFilename(mCBR, i) + ".tmp");
                        boolean hasTempFile = true;
                        
                        // An existing cache file is reused as is; writeToFile leaves none behind
                        // when it fails.
                        if (!tempFile.exists()) {
                            hasTempFile = writeToFile(i, tempFile);
                        }
                        
                        if (hasTempFile) {
                            tempFiles.add(tempFile);
                        } else {
                            tempFiles.add(null);
                        }
                    }
                }
                
                // Convert the files to bitmaps, then clean up
                for (i = 0; i < amount; i++) {
                    File tempFile = tempFiles.get(i);
                    
                    if (tempFile == null) {
                        bitmaps.add(null);
                    } else {
                        Bitmap b = ImageUtils.getScaledPageFromFile(tempFile, desiredWidth, desiredHeight, rotateWide);
                        
                        if (b != null) {
                            bitmaps.add(b);
    
                            // Add to the tempFileMap so we can remove it later
                            if (!mTempFileMap.containsKey(offset + i)) {
                                // At most 10 temp files are tracked. At capacity, the entry with
                                // the lowest key is deleted from disk and dropped before the new
                                // one is added.
                                if (mTempFileMap.size() == MAX_TEMP_FILES) {
                                    Map.Entry<Integer, File> e = mTempFileMap.firstEntry();
                                    File oldFileRef = e.getValue();
    
                                    oldFileRef.delete();
                                    mTempFileMap.remove(e.getKey());
                                }
    
                                mTempFileMap.put(offset + i, tempFile);
                            }
                        } else {
                            // A page could not be decoded, fail the whole request.
                            bitmaps = null;
                            // One undecodable page discards the whole list, including pages
                            // already decoded.
                            break;
                        }
                    }
                }
            } catch (RarException re) {
                bitmaps = null;
            } catch (IOException ioe) {
                bitmaps = null;
            }
        }
            
        return bitmaps;
    }
    
    @Override
    public Bitmap extractCover(File dest, String filename) {
        Bitmap coverImage = null;
        
        // No destination or no pages: returns null.
        if (dest == null || mNumPages <= 0) {
            // No cover if no bloody path!
        } else {
            try {
                // The thumbnail box is 100x155 dp. With a ratio of 1.5 that is 150x232 px, since
                // 232.5 is truncated.
                int thumbnailImgWidth = (int)(ThumbnailUtils.THUMBNAIL_IMG_WIDTH * mDpToPxRatio);
                int thumbnailImgHeight = (int)(ThumbnailUtils.THUMBNAIL_IMG_HEIGHT * mDpToPxRatio);
                
                Archive archive = new Archive(mCBR);
                
                // Get the sorted image entries
                List<FileHeader> headers = getSortedFileHeaders(archive.getFileHeaders());
                
                // Create a temporary file
                File tempFile = new File(dest, filename + ".tmp");
                    tempFile.createNewFile();
                    
                // Extract the first page to that file
                FileOutputStream outStream = new FileOutputStream(tempFile);
                // The cover is the first entry after sorting, not the first in the archive.
                archive.extractFile(headers.get(0), outStream);
                
                outStream.close();
                archive.close();
                    
                // Generate the bitmap from the file
                Bitmap scaledImage = ImageUtils.getScaledPageFromFile(tempFile, thumbnailImgWidth, thumbnailImgHeight, true);
                    
                coverImage = ThumbnailUtils.createComicThumbnailWithBorder(scaledImage);
                    
                // Remove the temporary file
                tempFile.delete();
                // Any failure above skips this write and returns null.
                ImageUtils.writeBitmapToCache(coverImage, dest, filename);
            } catch (RarException re) {
                coverImage = null;
            } catch (Exception e) {
                // Do nothing for now
                coverImage = null;
            }
        }
            
        return coverImage;
    }
    
    /**
     * Each call reopens the archive and re-sorts the headers. pageNum indexes the sorted image
     * list and must be below getNumPages. Errors surface only as exceptions.
     */
    private boolean writeToFile(int pageNum, File dest) throws RarException, IOException {
        // TODO: Return success vs failure instead of always success.
        Archive archive = new Archive(mCBR);
        FileOutputStream outStream = null;
        boolean written = false;
        try {
            List<FileHeader> headers = getSortedFileHeaders(archive.getFileHeaders());
            FileHeader header = headers.get(pageNum);

            outStream = new FileOutputStream(dest);
            archive.extractFile(header, outStream);
            written = true;
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            archive.close();
            // A partial page is not left behind, where getPages would reuse it as complete.
            if (!written) {
                dest.delete();
            }
        }
        
        System.gc();
            
        return true;
    }
    
    /**
     * Keeps image entries only. Numeric order is used only if every name passes isNumeric; a
     * single non-numeric name sorts the whole list with FileHeaderComparator. An empty list counts
     * as numeric.
     */
    private List<FileHeader> getSortedFileHeaders(List<FileHeader> fileHeaders) {
        ArrayList<FileHeader> newFileHeaders = new ArrayList<FileHeader>();
        
        for (int i = 0; i < fileHeaders.size(); i++) {
            ImageFormatType type = ImageFormatType.getImageFormatType(fileHeaders.get(i).getFileNameString());

            if (type != null) {
                newFileHeaders.add(fileHeaders.get(i));
            }
        }
        
        // Check if the entries are numbers
        boolean numCheck = true;
        
        for (int i = 0; i < newFileHeaders.size(); i++) {
            String s = newFileHeaders.get(i).getFileNameString();
            
            if (!TaltavioUtils.isNumeric(s)) {
                numCheck = false;
                break;
            }
        }
        
        if (numCheck) {
            Collections.sort(newFileHeaders, new NumHeaderComparator());
        } else {
            Collections.sort(newFileHeaders, new FileHeaderComparator());
        }
        
        return newFileHeaders;
    }
    
    /**
     * Creates a human readable String of the current cbr object
     * 
     * @return
     */
    private String cbrToString() {
        // Diagnostic text that never throws; it falls back to fixed messages when the file is
        // missing or reading fails.
        String s = "file does not exist";
        
        if (mCBR != null && mCBR.exists()) {
            s = "file threw exception when accessing";
            
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("file_size:").append(mCBR.length());
                
                Archive archive = new Archive(mCBR);
                List<FileHeader> fileHeaders = archive.getFileHeaders();
                
                if (fileHeaders != null) {
                    sb.append(" - total_file_headers_count:").append(fileHeaders.size());
                    
                    List<FileHeader> sortedFileHeaders = getSortedFileHeaders(fileHeaders);
                    sb.append(" - sorted_image_file_headers:").append(sortedFileHeaders.size());
                    
                    for (int i=0; i<sortedFileHeaders.size(); i++) {
                        sb.append(" - page").append(i).append(":");
                        sb.append(sortedFileHeaders.get(i).getFullUnpackSize());
                    }
                    
                    archive.close();
                    s = sb.toString();
                } else {
                    archive.close();
                    s = sb.append(" - no file headers?").toString();
                }
                
            } catch (Exception e) {
                // Return the default message
            }
        }
        
        return s;
    }

    @Override
    public File getFullSizeFile(int pageNum) {
        File f = null;
        // Same cache name as getPages, so a file extracted by either method is reused by the
        // other.
        String filename = TaltavioUtils.getPageFilename(mCBR, pageNum) + ".tmp";
        f = new File(mCacheDir, filename);
        
        if (!f.exists()) {
            boolean success = false;
            
            try {
                success = writeToFile(pageNum, f);
            } catch (Exception e) {
                // Any extraction error, including an out-of-range pageNum, yields null.
                return null;
            }
            
            if (!success) {
                f = null;
            }
        }
        return f;
    }
}
