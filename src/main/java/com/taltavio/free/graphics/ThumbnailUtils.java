package com.taltavio.free.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.taltavio.free.R;
import com.taltavio.free.utils.ContextConstants;

import java.util.List;

/**
 * Used to create thumbnails for comic albums, and individual comic covers / pages.
 */
public class ThumbnailUtils
{
	/**
	 * Thumbnail canvas dimensions in dp.
	 */
	public static final int THUMBNAIL_WIDTH = 199;
	/**
	 * Sizes are in dp. They are multiplied by PX_TO_DP_RATIO before any bitmap is made, e.g. 199 x
	 * 218 at ratio 2 becomes 398 x 436 px.
	 */
	public static final int THUMBNAIL_HEIGHT = 218;
	public static final int THUMBNAIL_IMG_WIDTH = 100;
	public static final int THUMBNAIL_IMG_HEIGHT = 155;
	
	public static final int PAGE_THUMBNAIL_WIDTH = 113;
	public static final int PAGE_THUMBNAIL_HEIGHT = 170;
	public static final int PAGE_THUMBNAIL_IMG_WIDTH = 100;
	public static final int PAGE_THUMBNAIL_IMG_HEIGHT = 155;

	public static final int MAGNIFIER_FRAME_THICKNESS = 10;
	public static final int COMIC_THUMBNAIL_FRAME_THICKNESS = 7;
	public static final int PAGE_THUMBNAIL_FRAME_THICKNESS = 4;
	
	public static final float THUMBNAIL_BORDER_OFFSET_XHDPI = 28;
	public static final float THUMBNAIL_BORDER_OFFSET_HDPI = 28;
	public static final float THUMBNAIL_BORDER_OFFSET = 14;

	/**
	 * Rotation settings for directory thumbnails.
	 */
	public static final float THUMBNAIL_ROTATE_INITIAL = 8;
	/**
	 * The first directory thumbnail is turned 15 degrees and each later one half of the one before
	 * (7.5, 3.75, ...). The last one is never rotated.
	 */
	public static final float THUMBNAIL_ROTATE_MAX = 15;
	/**
	 * Upper bound of the random shift added to each rotated thumbnail's position. At 0,
	 * Math.random() * 0 adds nothing, so the placement is fixed.
	 */
	public static final float THUMBNAIL_ROTATE_OFFSET = 0;

	/**
	 * Default thumbnails to display when loading directories and pages.
	 */
	public static BitmapDrawable getDefaultDirectoryThumbnail(Context context) {
		Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_directory);
		return new BitmapDrawable(defaultImage);
	}

	public static BitmapDrawable getDefaultComicThumbnail(Context context) {
		float ratio = ContextConstants.getInstance().PX_TO_DP_RATIO;
		
		Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_comic);
		
		// Unlike the directory and page defaults, this one is scaled to the thumbnail size in
		// pixels.
		Bitmap imageScaled = ImageUtils.createScaledImage(defaultImage, THUMBNAIL_WIDTH * ratio, THUMBNAIL_HEIGHT * ratio, true, true);
		
		return new BitmapDrawable(imageScaled);
	}

	public static BitmapDrawable getDefaultPageThumbnail(Context context) {
		Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_page);
		return new BitmapDrawable(defaultImage);
	}
	
	/**
	 * Given an image of any size, draws it centered inside a white border.
	 */
	public static Bitmap createBitmapWithBorder( Bitmap imageScaled ) {
		if( imageScaled == null )
			return null;
		
		// The frame is added on both sides, e.g. a 100 x 155 image gives 120 x 175.
		int thumbnailWidth = imageScaled.getWidth() + MAGNIFIER_FRAME_THICKNESS * 2;
		int thumbnailHeight = imageScaled.getHeight() + MAGNIFIER_FRAME_THICKNESS * 2;
		
		return generateBitmapWithBorder(imageScaled, thumbnailWidth, thumbnailHeight, MAGNIFIER_FRAME_THICKNESS);
	}
	
	/**
	 * Create a thumbnail for a comic with a white border.
	 */
	public static Bitmap createComicThumbnailWithBorder( Bitmap imageScaled ) {
		if( imageScaled == null )
			return null;
		else
			return generateBitmapWithBorder(imageScaled, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, COMIC_THUMBNAIL_FRAME_THICKNESS);
	}
	
	/**
	 * Draws the given comic thumbnails as a rotated pile and returns the directory thumbnail.
	 */
	public static Bitmap createDirectoryThumbnail(List<Bitmap> thumbnails) {
		// The list and its elements must not be null. An empty list returns a blank transparent
		// canvas. With a single item, the last-item rule applies first, so it is drawn unrotated.
		float ratio = ContextConstants.getInstance().PX_TO_DP_RATIO;
		
		int thumbnailWidth = (int) ( THUMBNAIL_WIDTH * ratio );
		int thumbnailHeight = (int) ( THUMBNAIL_HEIGHT * ratio );
		
		Bitmap directoryThumbnail = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
		Canvas thumbnailCanvas = new Canvas(directoryThumbnail);
		// This is integer division before widening to float, e.g. a width of 399 gives 199.0.
		float centerX = directoryThumbnail.getWidth() /2;
		float centerY = directoryThumbnail.getHeight() /2;
		
		float rotate = THUMBNAIL_ROTATE_MAX;
		
		// Draw cover thumbnails on a canvas, halving the rotation angle each time.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		// Later items are drawn over earlier ones, so the last, unrotated thumbnail ends up on top
		// of the pile.
		for( int i = 0; i < thumbnails.size(); i++ ) {			
			Bitmap thumbnail = thumbnails.get(i);
			
			// Rotate around the thumbnail's center.
			float thumbnailCenterX = thumbnail.getWidth() / 2;
			float thumbnailCenterY = thumbnail.getHeight() / 2;
			
			// The first thumbnail gets the full rotation, each following one half
			// of the previous, and the last one is not rotated.
			if( i == thumbnails.size() - 1 )
				rotate = 0;
			else if( i == 0 )
				;
			else
				rotate /= 2;
			
			// Matrix that we'll be using for drawing every item to the canvas.
			Matrix thumbnailMatrix = new Matrix();
			
			// Rotate comic images only if they have a rotation value specified
			if( rotate > 0 ) {
				// Rotating grows the bounding box, so the rotated copy is centered using its own
				// size, not the source's.
				thumbnailMatrix.postRotate(rotate, thumbnailCenterX, thumbnailCenterY );
				
				// Create a rotated version of the thumbnail.
				Bitmap rotated = Bitmap.createBitmap(
						thumbnail, 
						0, 0, 
						thumbnail.getWidth(), thumbnail.getHeight(),
						thumbnailMatrix, 
						true);
					
				// Recalculate the matrix to draw the rotated comic centered on the canvas.
				thumbnailMatrix = new Matrix();
				
				// For example, centerX 199 and a rotated width of 130 put the left edge at 134,
				// plus jitter.
				thumbnailMatrix.postTranslate(
						(float) ( centerX - rotated.getWidth() / 2 + Math.random() * THUMBNAIL_ROTATE_OFFSET ),
						(float) ( centerY - rotated.getHeight() / 2 + Math.random() * THUMBNAIL_ROTATE_OFFSET )
				);
				
				// The canvas keeps the drawn pixels, so the rotated copy can be recycled right
				// after this call. The caller's thumbnail bitmap is not recycled.
				thumbnailCanvas.drawBitmap(
						rotated, 
						thumbnailMatrix, 
						paint);
				
				// Free the rotated copy
				rotated.recycle();
			}
			
			// Don't rotate images if they're not specified.
			else {
				thumbnailMatrix.postTranslate(
						centerX - thumbnailCenterX,
						centerY - thumbnailCenterY);
				
				thumbnailCanvas.drawBitmap(
						thumbnail, 
						thumbnailMatrix, 
						paint);
			}
		} // Loop each thumbnail
		
		// The input bitmaps stay owned by the caller.
		return directoryThumbnail;
	}
	
	
	/**
	 * Create a thumbnail for a page with a white border.
	 */
	public static Bitmap createPageThumbnailWithBorder( Bitmap imageScaled ) {
		if( imageScaled == null )
			return null;
		else
			return generateBitmapWithBorder(imageScaled, PAGE_THUMBNAIL_WIDTH, PAGE_THUMBNAIL_HEIGHT, PAGE_THUMBNAIL_FRAME_THICKNESS);
	}
	
	/**
	 * Draws an image onto a canvas with the given width; fits into the center.
	 */
	private static Bitmap generateBitmapWithBorder( Bitmap imageScaled, int width, int height, int border ) {
		// Negative sizes return null. Zero passes this check and reaches Bitmap.createBitmap,
		// which rejects a width or height of 0.
		if( imageScaled == null || width < 0 || height < 0 || border < 0 )
			return null;
		
		float ratio = ContextConstants.getInstance().PX_TO_DP_RATIO;
		
		// Convert dimensions from dp to pixels
		width *= ratio;
		// Each *= truncates back to int, e.g. 218 dp at ratio 1.5 gives 327 px, and a 7 dp border
		// gives 10 px (not 10.5).
		height *= ratio;
		border *= ContextConstants.getInstance().PX_TO_DP_RATIO;
		
		// The image is not scaled here. It is drawn at its own pixel size, so anything wider than
		// the canvas is cut off at the edges.
		float imageWidth = imageScaled.getWidth();
		float imageHeight = imageScaled.getHeight();
		
		// For example, a 100 px image with a 10 px border gives a 120 px white frame.
		float borderWidth = imageWidth + border * 2;
		float borderHeight = imageHeight + border * 2;
		
		// Draw the border symmetrically around the image
		RectF borderRect = new RectF(
				(width - borderWidth) / 2,
				(height - borderHeight) / 2,
				(width + borderWidth) / 2,
				(height + borderHeight) / 2);
		
		Paint borderPaint = new Paint();
		borderPaint.setFlags( Paint.ANTI_ALIAS_FLAG );
		borderPaint.setColor( Color.WHITE );
		// The shadow radius equals the frame thickness, so the glow reaches as far out as the
		// frame is wide.
		borderPaint.setShadowLayer( border, 0, 0, Color.BLACK);
		
		RectF imageRect = new RectF(
				(width - imageWidth) / 2,
				(height - imageHeight) / 2,
				(width + imageWidth) / 2,
				(height + imageHeight) / 2);
		
		Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		imagePaint.setColor(Color.BLACK);
		imagePaint.setMaskFilter( new BlurMaskFilter(border, BlurMaskFilter.Blur.INNER));
		
		Paint imageBackground = new Paint();
		// Black backing behind the image, so transparent image pixels show black instead of the
		// white frame.
		imageBackground.setColor(Color.BLACK);
		imageBackground.setStyle(Paint.Style.FILL);

		
		// Apply transformations and draw the thumbnail
		Bitmap thumbnailScaled = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		thumbnailScaled.eraseColor(Color.TRANSPARENT);
		Canvas thumbnailCanvas = new Canvas(thumbnailScaled);
		
		// Draw the border and backing
		thumbnailCanvas.drawRect(borderRect, borderPaint);
		// Order matters: frame, then backing, then image. Each layer covers the one before it.
		thumbnailCanvas.drawRect(imageRect, imageBackground);
		 
		// Center the image on the canvas.
		Matrix thumbnailMatrix = new Matrix();
		// Integer halves here can differ from the float rects by half a pixel, e.g. width 298 and
		// image 101 give 99, while imageRect starts at 98.5.
		float offsetX = width / 2 - imageScaled.getWidth()/2;
		float offsetY = height / 2 - imageScaled.getHeight()/2;
		thumbnailMatrix.postTranslate(offsetX, offsetY);
		
		thumbnailCanvas.drawBitmap(imageScaled, thumbnailMatrix, imagePaint);
		
		return thumbnailScaled;
	}
}
