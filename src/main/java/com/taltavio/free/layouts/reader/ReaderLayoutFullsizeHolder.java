/*
 * Pairs a decoded page image with the FullsizeInfo request that produced it. FullsizeImageTask
 * builds it in the background, and onPostExecute shows the image only while its info still equals
 * the zoom's current info, so results for a page or layout that has since changed are dropped.
 */
package com.taltavio.free.layouts.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.File;

public class ReaderLayoutFullsizeHolder
{
	public static class FullsizeInfo
	{
		public ImageView view;
		public File fullsize;
		public Rect region;
		public boolean isLandscape, isRotateWide;
		public int pageNum;
		public float layoutWidth, layoutHeight;
		public float scale;
		
		/**
		 * Determine if two fullsize info objects describe the same page region, layout and view.
		 */
		public boolean equals(FullsizeInfo info) {
			// Every field must match: the floats exactly, and file, view and region through their
			// own equals, where two nulls also count as equal.
			return this.pageNum == info.pageNum &&
					this.scale == info.scale &&
					this.isLandscape == info.isLandscape &&
					this.layoutWidth == info.layoutWidth &&
					this.layoutHeight == info.layoutHeight &&
					this.isRotateWide == info.isRotateWide &&
					( (this.fullsize != null && this.fullsize.equals( info.fullsize ) ) ||
					  (this.fullsize == null && info.fullsize == null ) ) &&
					( (this.view != null && this.view.equals( info.view ) ) ||
					  (this.view == null && info.view == null ) ) &&
					( (this.region != null && this.region.equals( info.region ) ) ||
					  (this.region == null && info.region == null ) );
		}
	}
	
	
	public FullsizeInfo fullsizeInfo;
	public Bitmap image;
}
