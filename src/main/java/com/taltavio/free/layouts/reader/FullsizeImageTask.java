package com.taltavio.free.layouts.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ZoomUtils;

/**
 * Background thread to pull the full-size image of this page, large enough to fill
 * the zoom view.
 */
public class FullsizeImageTask extends AsyncTask<Void, Void, ReaderLayoutFullsizeHolder>
{
	private final String TAG = FullsizeImageTask.class.getName();
	
	private ReaderLayoutZoom mZoom;
	/**
	 * This is compared with width * height * 2 after sampling, e.g. 1000 x 1500 at sample 2 gives
	 * 3M, under the limit.
	 */
	private final int MAX_ZOOM_REGION_SIZE = 8 * 1000 * 1000;
	
	public FullsizeImageTask( ReaderLayoutZoom zoom ) {
		super();
		mZoom = zoom;
	}

	@Override
	protected ReaderLayoutFullsizeHolder doInBackground( Void... params ) {
		System.gc(); // Try to reclaim unreferenced memory
		
		// With no info, the result is null and onPostExecute does nothing.
		ReaderLayoutFullsizeHolder.FullsizeInfo fi = mZoom.getFullsizeInfo();
		
		if( fi == null )
			return null;
		
		// Define our result object.
		ReaderLayoutFullsizeHolder holder = null;
		
		try {
			int width = fi.region.width();
			int height = fi.region.height();
			int sampleSize = 1;
			
			// Halve the sample until the region width fits the layout width.
			if( fi.isLandscape == false ) {
				// Halving stops once the next step would go below the layout width, e.g. width
				// 3000 and layout 720 give 750 at sample 4.
				while( width / 2 > fi.layoutWidth ) {
					width /= 2;
					height /= 2;
					sampleSize *= 2;
				}
			}
			
			// In landscape, fit the region width to the layout height instead.
			else {
				// The same halving, bounded by layoutHeight instead.
				while( width / 2 > fi.layoutHeight ) {
					width /= 2;
					height /= 2;
					sampleSize *= 2;
				}
			}
			
			// Give up if the sampled region would use too much memory.
			if( width * height * 2 > MAX_ZOOM_REGION_SIZE ) {
				throw new Exception("Page region is too large for full zoom mode.");
			}
			
			// 16 KB temp buffer for decoding
			byte[] tempStorage = new byte[16 * 1024];
			
			// Decodes only the requested region of the page.
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fi.fullsize.getAbsolutePath(), true);
			
			// Configure sampling to not use a lot more than is needed for memory unless necessary.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Always a power of two, taken from the loops above.
			opts.inSampleSize = sampleSize;
			// RGB_565 uses 2 bytes per pixel and has no alpha.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inTempStorage = tempStorage;

			Bitmap section;
			try {
				section = decoder.decodeRegion(fi.region, opts);
			} finally {
				decoder.recycle();
			}
			
			if( section == null )
				throw new Exception( "A full-size page section couldn't be decoded." );
			
			// Align the oriented image horizontally by rotating it 90 degrees.
			if( fi.isLandscape && fi.isRotateWide ) {
				section = ImageUtils.rotateBitmapBy90Degrees(section);
			}
			
			// Generate freeform scaled image
			Bitmap image = ImageUtils.createScaledImage(section, 
					fi.layoutWidth, fi.layoutHeight, 
					false, false );
			
			// Free the memory used by the large region section.
			section.recycle();
			
			holder = new ReaderLayoutFullsizeHolder();
			holder.fullsizeInfo = fi;
			holder.image = image;
		} catch (Exception e) {
			// Any failure (too large, null decode, I/O) yields null, which onPostExecute ignores.
			holder = null;
		}
		
		return holder;
	} // doInBackground
	
	@Override
	protected void onPostExecute( ReaderLayoutFullsizeHolder holder )
	{
		// Only display the image if it still matches the zoom's current info,
		// e.g. the page hasn't changed in the meantime.
		ReaderLayoutFullsizeHolder.FullsizeInfo fi = mZoom.getFullsizeInfo();
		// Runs on the UI thread. It drops results whose request no longer matches the zoom's
		// current info. The static type FullsizeInfo selects the custom equals overload.
		if( holder == null || holder.fullsizeInfo == null || holder.fullsizeInfo.equals( fi ) == false )
			return;
		
		Bitmap section = holder.image;
		
		int width = section.getWidth(), height = section.getHeight();
		
		// Scale the image up to window size - no more data is used.
		float scale = Math.min(
				holder.fullsizeInfo.layoutWidth / width, 
				holder.fullsizeInfo.layoutHeight / height);

		// Display the section scaled to fit the layout.
		ImageView view = holder.fullsizeInfo.view;
		view.setImageBitmap( section );
		
		Matrix matrix = new Matrix();
		// The layout sizes are float, so this is float division, e.g. 720 / 750 = 0.96.
		matrix.postScale(scale, scale);
		// Adds the centering translation to matrix in place. The returned offset is not needed
		// here.
		ZoomUtils.centerPan(matrix, section.getWidth(), section.getHeight(), holder.fullsizeInfo.layoutWidth, holder.fullsizeInfo.layoutHeight);
		view.setImageMatrix(matrix);
		
		view.invalidate();
		
		// Indicate that we're displaying a fullsize image.
		mZoom.setFullsize(true);
		
		System.gc();
	}
}
