package com.taltavio.free.graphics;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A collection of common helper routines when panning zoomed image data.
 */
public class ZoomUtils
{
	/**
	 * Changes the matrix in place so the image leaves no gap at the control's edges, and centers
	 * it on any axis where it is smaller. Returns the translation applied. Only MSCALE_X is read,
	 * so a uniform scale is assumed.
	 */
	public static PointF centerPan( Matrix matrix, float imgWidth, float imgHeight, float controlWidth, float controlHeight )
	{
		// Calculate the render rect of the image
		float values[] = new float[9];
		matrix.getValues( values );
		
		float transY = values[Matrix.MTRANS_Y];
		float transX = values[Matrix.MTRANS_X];
		float scaleX = values[Matrix.MSCALE_X];
		
		float scaledImgHeight = imgHeight * scaleX;
		float scaledImgWidth = imgWidth * scaleX;
		
		RectF imageRect = new RectF(
				transX,
				transY,
				transX + scaledImgWidth,
				transY + scaledImgHeight );
		
		// Calculate the panning offsets needed to keep the image edges inside the control.
		float panBottom = Math.min(controlHeight - imageRect.bottom, 0 - imageRect.top);
		float panUpper = Math.max(controlHeight - imageRect.bottom, 0 - imageRect.top);
		float panRight = Math.min(0 - imageRect.left, controlWidth - imageRect.right);
		float panLeft = Math.max(0 - imageRect.left, controlWidth - imageRect.right);
		
		float panXAmount = 0, panYAmount = 0;
		
		// For example, top -50 and bottom 780 in an 800 px control give min(20, 50) = 20, which
		// shifts the image down 20 to close the bottom gap.
		if( panBottom > 0 )
			panYAmount += panBottom;
		
		if( panUpper < 0 )
			panYAmount += panUpper;
		
		if( panRight > 0 )
			panXAmount += panRight;
		
		if( panLeft < 0 )
			panXAmount += panLeft;
		
		// If the image is smaller than the control, center it on that axis.
		if( scaledImgWidth < controlWidth )
			panXAmount = -transX + (controlWidth - scaledImgWidth) / 2;
		
		// This replaces the clamped amount instead of adding to it.
		if( scaledImgHeight < controlHeight )
			panYAmount = -transY + (controlHeight - scaledImgHeight) / 2;
		
		// Apply the corrected pan.
		matrix.postTranslate( panXAmount, panYAmount );
		
		return new PointF(panXAmount, panYAmount);
	}
}
