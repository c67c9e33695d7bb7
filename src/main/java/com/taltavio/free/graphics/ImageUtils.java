package com.taltavio.free.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.utils.filters.TempFilenameFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image-related utility functions, such as creating thumbnails
 * for file listings, extracting cover images to caches, etc.
 *
 */
public class ImageUtils {

	private static String TAG = ImageUtils.class.getName();
	
	/**
	 * Gets the cache directory for TaltaVio
	 * 
	 * @param c Application context
	 * 
	 * @return Cache directory
	 */
	public static File getCacheDir(Context c) {
		return c.getCacheDir();
	}
	
	/**
	 * Rotates a bitmap by 90 degrees and recycles the original
	 * 
	 * @param b Bitmap to rotate
	 * 
	 * @return The rotated bitmap, or null if b is null
	 */
	public static Bitmap rotateBitmapBy90Degrees(Bitmap b) {
		// The input is recycled once the rotated copy exists, so callers must use only the
		// returned bitmap.
		Bitmap bb = b;
		if (b != null) {			
			Matrix m = new Matrix();
			m.postRotate(90);
			bb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			b.recycle();
		}
		
		return bb;
	}
	
	/**
	 * Given a Bitmap <b>srcBitmap</b>, determines the bounds of its content
	 * without the surrounding transparent border pixels.
	 * 
	 * @param srcBitmap Input bitmap to trim
	 * @param destBitmap Unused
	 * 
	 * @return Rect with the trim coordinates, if trimming was successful, or null, if trimming failed or was not necessary
	 */
	public static Rect trimTransparent(Bitmap srcBitmap, Bitmap destBitmap) {
		
		if (srcBitmap != null) {			
			// Pixels are stored row by row, so pixel (x, y) sits at x + y * width.
			int pixels[] = new int[srcBitmap.getHeight() * srcBitmap.getWidth()];
			srcBitmap.getPixels(pixels, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
			
			boolean shouldBreak = true;
			int left = -1,
				right = -1,
				top = -1,
				bottom = -1;
			
			// A column or row counts as content if any pixel is non-zero, so only pixels with
			// every channel zero are trimmed. The returned right and bottom are the indices of the
			// last content column and row: content in columns 2 to 5 and rows 3 to 7 gives Rect(2,
			// 3, 5, 7).
			for (left = 0; left < srcBitmap.getWidth(); left++) {				
				shouldBreak = true;
				for (int y = 0; shouldBreak && y < srcBitmap.getHeight(); y++) {					
					if (pixels[left + y * srcBitmap.getWidth()] != 0) {
						shouldBreak = false;						
					}
				}
				
				if (shouldBreak) {
					continue;
				} else {
					break;
				}
			}
			
			for (right = srcBitmap.getWidth() - 1; right >= 0; right--) {
				shouldBreak = true;
				for (int y = 0; shouldBreak && y < srcBitmap.getHeight(); y++) {	
					if (pixels[right + y * srcBitmap.getWidth()] != 0) {
						shouldBreak = false;						
					}				
				}
				
				if (shouldBreak) {
					continue;
				} else {
					break;
				}
			}
			
			for (top = 0; top < srcBitmap.getHeight(); top++) {			
				shouldBreak = true;
				for (int x = 0; shouldBreak && x < srcBitmap.getWidth(); x++) {
					if (pixels[x + top * srcBitmap.getWidth()] != 0) {
						shouldBreak = false;						
					}
				}
				
				if (shouldBreak) {
					continue;
				} else {
					break;
				}
			}
			
			for (bottom = srcBitmap.getHeight() - 1; bottom >= 0; bottom--) {
				shouldBreak = true;
				for (int x = 0; shouldBreak && x < srcBitmap.getWidth(); x++) {
					if (pixels[x + bottom * srcBitmap.getWidth()] != 0) {
						shouldBreak = false;						
					}
				}
				
				if (shouldBreak) {
					continue;
				} else {
					break;
				}
			}
			
			// A fully transparent bitmap leaves left at width and right at -1, so left > right and
			// null is returned.
			if (!((left > right)
					|| ((left == 0)
							&& (right == srcBitmap.getWidth() - 1) 
							&& (top == 0) 
							&& (bottom == srcBitmap.getHeight() - 1)))) {
				Bitmap.createBitmap(srcBitmap, left, top, right - left + 1, bottom - top + 1, null, true);
				
				return new Rect(left, top, right, bottom);
			}
		}
		
		return null;
	}
	
	/**
     * Scales a bitmap, optionally blurring and lightening it.
     * 
     * @param bitmap Image to be scaled
     * @param desiredWidth Desired target scaled width
     * @param desiredHeight Desired target scaled height
     * @param blur Whether or not to apply a mask filter to the bitmap
     * @param lighten Whether or not to apply a LightingColorFilter to the bitmap
     */
    public static Bitmap createScaledImage(Bitmap bitmap, float desiredWidth, float desiredHeight, boolean blur, boolean lighten) {
    	float heightScale, widthScale;
    	
    	widthScale = desiredWidth / bitmap.getWidth();
    	heightScale = desiredHeight / bitmap.getHeight();
    	
    	// Either we use the height scale or width scale
    	float scale = Math.min(widthScale, heightScale);
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG       // Smoothens out hopefully 
    			| Paint.FILTER_BITMAP_FLAG              // Helps draw bitmaps that are scaled
    			| Paint.DITHER_FLAG                     // For more accurate colors
    		);
    	
    	if (blur) {
    		p.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
    	}
    	
    	// Lighten by adding 0x33 to each channel
    	if (lighten) {
    		p.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x33333333));
    	}
    	    	
    	Matrix m = new Matrix();
    	m.postScale(scale, scale);
    	Bitmap thumbnail = Bitmap.createBitmap(
    			(int)(bitmap.getWidth() * scale),
    			(int)(bitmap.getHeight() * scale),
    			Bitmap.Config.ARGB_8888);    	    	    	
    	
    	Canvas c = new Canvas(thumbnail);
    	c.drawBitmap(bitmap, m, p);

    	return thumbnail;
    }
    
    /**
     * Decodes an image file with subsampling and scales it to fit the desired size.
     * 
     * @param imagePath Image file to retrieve and scale
     * @param desiredWidth Desired target scaled width
     * @param desiredHeight Desired target scaled height
     */
    public static Bitmap createScaledImage(String imagePath, float desiredWidth, float desiredHeight) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(imagePath, options);
    	int srcWidth, srcHeight;
    	srcWidth = options.outWidth;
    	srcHeight = options.outHeight;    	

    	if (!(srcHeight <= 0 || srcWidth <= 0)) {
    		if (desiredWidth > srcWidth)
    			desiredWidth = srcWidth;

    		int inSampleSize = 1;
    		// First we load the bitmap with a scaled sample from InputStream
    		while ((srcWidth / 2) > desiredWidth) {
    			srcWidth /= 2;
    			srcHeight /= 2;    			
    			inSampleSize *= 2;
    		}

    		// Next, determine our relative scale factor(s) from our sample
    		float heightScale = desiredHeight / srcHeight;
    		float widthScale = desiredWidth / srcWidth;
    		float desiredScale = Math.min(widthScale, heightScale);
    		
    		// Bounds are known, now decode the actual bitmap
    		options.inJustDecodeBounds = false;
    		options.inDither = false;
    		options.inSampleSize = inSampleSize;
    		options.inScaled = false;
    		// TODO: check against ARGB_4444
    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    		Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(imagePath, options);

    		Matrix matrix = new Matrix();
    		matrix.postScale(desiredScale, desiredScale);

    		Bitmap scaledBitmap = Bitmap.createBitmap(
    				sampledSrcBitmap,
    				0,
    				0,
    				sampledSrcBitmap.getWidth(),
    				sampledSrcBitmap.getHeight(),
    				matrix,
    				true);

    		// Free the unscaled sampled bitmap
    		sampledSrcBitmap.recycle();		
    		return scaledBitmap;
    	}
    	
    	return null;
    }
    
    /**
     * Returns options holding only outWidth and outHeight. Returns null when f is null, does not
     * exist or cannot be opened.
     */
    public static BitmapFactory.Options getInfo(File f) {
    	BitmapFactory.Options options = null;
    	
    	if (!(f == null || !f.exists())) {
    		try {
				FileInputStream fis = new FileInputStream(f);
				options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(fis, null, options);
	    		fis.close();
			} catch (IOException e) {
				options = null;
			}
    		
    	}
    	
    	return options;
    }
	
    /**
     * Decodes an image file with subsampling and scales it to fit the desired size,
     * rotating landscape images.
     * 
     * @param f Image file to retrieve and scale
     * @param desiredWidth Desired target scaled width
     * @param desiredHeight Desired target scaled height
     * @param rotateWide True if landscape bitmaps should be rotated when scaled down
     */
    public static Bitmap getScaledPageFromFile(File f, int desiredWidth, int desiredHeight, boolean rotateWide) {
    	FileInputStream fis;
    	try {            	                       
    		BitmapFactory.Options options = null;
    		
    		if (!(f == null || !f.exists())) {
    			
    			// First, decode only the bounds to get the true dimensions of the bitmap
    			fis = new FileInputStream(f);
    			options = new BitmapFactory.Options();
        		options.inJustDecodeBounds = true;
        		BitmapFactory.decodeStream(fis, null, options);
        		fis.close();
        		
        		// The bounds pass consumes the first stream, so the file is opened again for the
        		// real decode.
        		fis = new FileInputStream(f);
        		
    			int srcWidth, srcHeight;
    			srcWidth = options.outWidth;
    			srcHeight = options.outHeight;
    			
    			Bitmap srcBitmap = null;
    			Bitmap scaledBitmap = null;
        		Matrix m = new Matrix();        		
        		
        		float heightScale, widthScale, desiredScale;	        		
        		
        		// If image wider than higher, rotate 90 degrees
        		boolean isLandscape = false;
        		
        		// Avoid OOM errors by performing small, in-bounds decoding
        		// Once decoded within desired dimensions, scale the bitmap to our device resolution results.
        		int inSampleSize = 1;
        		if (srcHeight > 0 && srcWidth > 0) {
        			// Portrait image
        			if (srcWidth < srcHeight) {
        				if (desiredWidth > srcWidth)
        					desiredWidth = srcWidth;

        				while ((srcWidth / 2) > desiredWidth) {
        					srcWidth /= 2;
        					srcHeight /= 2;    			
        					inSampleSize *= 2;
        				}        		

        				widthScale = desiredWidth / (float)srcWidth;
            			heightScale = desiredHeight / (float)srcHeight;
            			
        			} else {
            			// Landscape image
        				if (desiredHeight > srcWidth)
        					desiredHeight = srcWidth;
        				
        				while ((srcWidth / 2) > desiredHeight) {
        					srcWidth /= 2;
        					srcHeight /= 2;    			
        					inSampleSize *= 2;
        				}
        				
        				widthScale = desiredWidth / (float)srcHeight;
            			heightScale = desiredHeight / (float)srcWidth;

            			isLandscape = true;
        			}        			
        			desiredScale = Math.min(widthScale, heightScale);
        			
        			// Bounds are known, now re-read the InputStream for decoding
        			options.inJustDecodeBounds = false;
        			options.inDither = false;
        			options.inSampleSize = inSampleSize;
        			options.inScaled = false;
        			// RGB_565 uses half the memory of ARGB_8888 but keeps no alpha.
        			options.inPreferredConfig = Bitmap.Config.RGB_565;

        			srcBitmap = BitmapFactory.decodeStream(fis, null, options);
        			fis.close();

        			if (srcBitmap == null) return scaledBitmap;
        			
        			// With scale at or above 1 the decoded bitmap is returned unscaled, so the
        			// result never exceeds the sampled size.
        			if (desiredScale >= 1) {
        				if (isLandscape) {
        					scaledBitmap = rotateBitmapBy90Degrees(srcBitmap);
        				} else {
        					scaledBitmap = srcBitmap;
        				}
        			} else {	        			
        				m.postScale(desiredScale, desiredScale);
        				// Without rotateWide a landscape page keeps its orientation but is still
        				// sized by the rotated-fit scale.
        				if (rotateWide && isLandscape) {
        					m.postRotate(90);
        				}

        				scaledBitmap = Bitmap.createBitmap(
        						srcBitmap,
        						0,
        						0,
        						srcBitmap.getWidth(),
        						srcBitmap.getHeight(),
        						m,
        						true);

        				// Free the unscaled source bitmap
        				srcBitmap.recycle();
        			}
        		} else {
        			fis.close();
        		}
        		return scaledBitmap;
    		}
    	}
    	catch (IOException ioe) { }
    	return null;
    }

	/**
	 * PNG is lossless, so the quality value has no effect. Any existing file of that name is
	 * overwritten. Returns false on a missing directory, null bitmap, null or empty filename, or
	 * IOException.
	 */
	public static boolean writeBitmapToCache(Bitmap b, File directory, String filename) {
		boolean success = false;
		
		if ((directory != null && directory.exists()) && b != null && filename != null && !filename.isEmpty()) {
			try {
				File newFile = new File(directory, filename);
				FileOutputStream fos = new FileOutputStream(newFile);
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				
				success = true;
			} catch (IOException ioe) {
				// Could not create new thumbnail
			}
		}
		
		return success;
	}
	
	/**
	 * Removes the cached thumbnails of all files in a folder
	 * 
	 * @param c Application context
	 * @param f Folder whose files' thumbnails are removed
	 */
	public static void clearFolderImageCache(Context c, File f) {
		File imgCacheDir = ContextConstants.getInstance().CACHE_DIR;
		if (!(imgCacheDir == null || !imgCacheDir.exists()) && f != null && f.isDirectory()) {
			File filesToDelete[] = f.listFiles();
			if (!(filesToDelete == null || filesToDelete.length == 0)) {
				for (int i = 0; i < filesToDelete.length; i++) {
					File thumbnail = new File(imgCacheDir, TaltavioUtils.getThumbnailFilename(filesToDelete[i]));
					if (thumbnail.exists()) {
						// Delete the old image from cache
						thumbnail.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Empties the entire image cache
	 * 
	 * @param c Application context
	 */
	public static void clearImageCache(Context c) {
		File imgCacheDir = ContextConstants.getInstance().CACHE_DIR;
		if (!(imgCacheDir == null || !imgCacheDir.exists())) {
			// Delete all existing files in the cache directory
			File filesToDelete[] = imgCacheDir.listFiles();
			if (!(filesToDelete == null || filesToDelete.length == 0)) {
				for (File file : filesToDelete) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Looks in the app-private "imgcache" directory, not CACHE_DIR, and does nothing unless file
	 * still exists.
	 */
	public static void clearFileImageCache(Context c, File file) {
		if (c != null && file != null && file.exists()) {
			final File imgCacheDir = c.getDir("imgcache", Context.MODE_PRIVATE);
			
			String filename = TaltavioUtils.getThumbnailFilename(file);
			File thumbnail = new File(imgCacheDir, filename);                
			if (thumbnail.exists()) thumbnail.delete();
		}
	}
	
	/**
	 * Deletes only files in the context cache directory that TempFilenameFilter accepts.
	 */
	public static void clearTempFiles(Context c) {		
		if (c != null) {
			final File cache = ImageUtils.getCacheDir(c);
			if (cache != null && cache.exists() && cache.isDirectory()) {
				final File cacheFiles[] = cache.listFiles(new TempFilenameFilter());
				if (cacheFiles != null && cacheFiles.length != 0) {
		    		for (File f : cacheFiles) {
		    			f.delete();
		    		}    
				}	    			
			}
		}
	}

	/**
	 * The quality of 40 affects lossy formats only. The image is compressed fully into memory
	 * before the file is written, and any failure is thrown to the caller.
	 */
	public static void saveBitmapToFile(File f, Bitmap b, Bitmap.CompressFormat cf) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.compress(cf, 40, bytes);
		f.createNewFile();
		FileOutputStream fo = new FileOutputStream(f);
		try {
			fo.write(bytes.toByteArray());
		} finally {
			fo.close();
		}
	}
	
	/**
	 * Stitches a 2-dimensional array of Bitmap objects
	 * 
	 * @param bitmaps a 2-dimensional array of Bitmaps to stitch, top-left to bottom-right
	 * @param visibleOffsetX Horizontal offset subtracted from the drawing position
	 * @param visibleOffsetY Vertical offset subtracted from the drawing position
	 * 
	 * @return A stitched bitmap comprised of all bitmaps
	 */
	public static Bitmap stitchBitmaps(Bitmap[][] bitmaps, int visibleOffsetX, int visibleOffsetY) {
		Bitmap stitchedBitmap = null;
		
		if (bitmaps != null) {
			int width = 0, height = 0;

			for (int i = 0; i < bitmaps[0].length; i++)
				width += bitmaps[0][i].getWidth();
			
			for (int i = 0; i < bitmaps.length; i++)
				height += bitmaps[i][0].getHeight();

			
			stitchedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(stitchedBitmap);

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		    
			// Virtual position of of our drawing; (0,0) is top-left
		    int vPos = (-1 * visibleOffsetY);
		    
		    // Stitch all bitmap pages from top-left to bottom-right!
		    for (int i = 0; i < bitmaps.length; i++) {
		    	int hPos = (-1 * visibleOffsetX);
		    	int maxHeight = 0;
		    		    			    	
		    	for (int e = 0; e < bitmaps[i].length; e++) {
		    		Bitmap b = bitmaps[i][e];		    						    			
	    			c.drawBitmap(b, hPos, vPos, p);
	    			
	    			hPos += b.getWidth();
	    			if (maxHeight == 0) maxHeight = b.getHeight();
		    	}
		    	
		    	// Row height is taken from the first bitmap with a non-zero height
		    	vPos += maxHeight;
		    }	
		}
	    
	    return stitchedBitmap;
	}
}
