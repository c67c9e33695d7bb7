package com.taltavio.free.layouts.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.graphics.ThumbnailUtils;
import com.taltavio.free.graphics.ZoomUtils;

import java.io.File;

/**
 * Drives the magnifier loupe and maps the visible part of the current page onto its fullsize image
 * file. setSavedMatrix must be called before drawMagnify or getFullsizeInfo, because both read the
 * saved matrix.
 */
public class ReaderLayoutZoom {
	@SuppressWarnings("unused")
	private static final String TAG = ReaderLayoutZoom.class.getName();
	
	// Max zoom size of local zoom sized images since it doesn't get scaled
	private final int MAX_ZOOM_REGION_SIZE = 8000000;
	
	/**
	 * Pixels the loupe sits above the touch point, or beside it when it has been pushed up to the
	 * top edge.
	 */
	private final int MAGNIFY_POSITION_OFFSET = 90;
	   
    // Magnify click timer, used to wait for two clicks
    private long mMagnifyStartTimer;
    // Magnify click timer, used to wait for _another_ two clicks 
    private long mMagnifyFullsizeTimer;
    // Used to handle switching between fullsize and scaled
    private boolean mFullsize;
    
    // Magnify / loupe image view
    private ImageView mMagnify;
    // Magnify / loupe bitmap
    private Bitmap mMagnifyBitmap;
    // Thread to process magnification
    private Thread mMagnifyThread;
    // Magnify started for flagging
    private boolean mMagnifyStarted;
    
	private ReaderLayoutPreferences mReaderPref;
	private ReaderLayout mReaderLayout;
    
    /** The current midpoint, used to bring back to the same spot */
    private PointF mMidPoint;
    /** Saved matrix, used for cropping rect during fullsize magnification*/
    private Matrix mSavedMatrix;
	
	public ReaderLayoutZoom(ReaderLayout readerLayout, ReaderLayoutPreferences readerPref) {
		mReaderLayout = readerLayout;
		mReaderPref = readerPref;
	}	
	
    public void setMidpoint(PointF midpoint) {
        mMidPoint = midpoint;
    }
    
    public PointF getMidpoint() {
        return mMidPoint;
    }	
    
	/**
     * Adjust the position of the magnifier based on where the user
     * touched on the screen
     */
    private void adjustMagnifyWindow() {
    	if ((mMagnify != null) && (mMidPoint != null)) {
	    	float x = mMidPoint.x;
	    	float y = mMidPoint.y;
	    	
	    	int width;
	    	int height;
	    	
			// Before the view is laid out, its size is zero or near it, so the preferred window
			// size is used instead.
			if (mMagnify.getWidth() <= 10) {
				width = mReaderLayout.getPreferences().getMagnifyWindow(); 
			} else {
				width = mMagnify.getWidth();
			}
			
			if (mMagnify.getHeight() <= 10) {
				height = mReaderLayout.getPreferences().getMagnifyWindow();
			} else {
				height = mMagnify.getHeight();
			}
	    	
	    	// Centered magnify window
	    	float windowX = x - width / 2;
	    	// For a touch at (400, 500) with a 200px window, the loupe goes to x = 300, y = 500 -
	    	// 290 = 210.
	    	float windowY = y - (height + MAGNIFY_POSITION_OFFSET);
	    	
	    	// Offset to the side if there's no room
	    	if (windowY < 0) {
	    		// Pinned to the top, the loupe would cover the finger, so it moves to the side of
	    		// the touch instead.
	    		windowY = 0.0f;
	    		
	    		// Offset from the edge if there's no room
	    		if ((x + MAGNIFY_POSITION_OFFSET + width) > mReaderLayout.getLayoutWidth()) {
	    			windowX = mReaderLayout.getLayoutWidth() - width;
	    		}
	    		
	    		// Offset from the finger if there's room
	    		else {
	    			windowX = x + MAGNIFY_POSITION_OFFSET;
	    		}
	    	}
	    	
	    	// Don't allow the size to slip off the screen
	    	if (windowX < 0) {
	    		windowX = 0.0f;
	    	}
	    	
	    	// Don't allow the size to slip off the screen
	    	if ((windowX + width) > mReaderLayout.getLayoutWidth()) {
	    		windowX = mReaderLayout.getLayoutWidth() - width;
	    	}
	    	
	    	mMagnify.setX(windowX);
	    	mMagnify.setY(windowY);
    	}
    }
    
    /**
	 * Centralized method to draw a magnifier/loupe view to allow
	 * pixel level handeling of objects for detailed work.
	 * @param getHighRez used to signify if we should use a fullsize
	 * 					 local zoom, can be very slow as it queries
	 * 					 the source curent page image every update
	 */
	protected void drawMagnify(final boolean getHighRez) {
		// The view is created once and reused. dismissMagnify only detaches it, so the parent
		// check below re-attaches it.
		if (mMagnify == null) {
			mMagnify = new ImageView(mReaderLayout.getContext());
			mMagnify.setLayoutParams(new ViewGroup.LayoutParams(
			    ViewGroup.LayoutParams.WRAP_CONTENT,
			    ViewGroup.LayoutParams.WRAP_CONTENT));
			mReaderLayout.addView(mMagnify);
		}
		adjustMagnifyWindow();
		
		if (mMagnify.getParent() == null) {
			mReaderLayout.addView(mMagnify);
		}
		magnifyHelper(getHighRez);
	}
	
	private void magnifyHelper(final boolean getHighRez) {
		// Only one magnification job runs at a time, and calls made while a thread exists are
		// dropped. The handler clears mMagnifyThread so the next call can start a new one.
		if (mMagnifyThread == null) {
			// TODO: Should make a run method for this!
			// Handler will have the magnify image added to it
			final Handler handler = new Handler() {
				/*
				 * (non-Javadoc)
				 * @see android.os.Handler#handleMessage(android.os.Message)
				 */
				@Override
				public void handleMessage(final Message message) {
					// The bitmap may still be the one from an earlier run. A loupe with no parent
					// was dismissed meanwhile and is not updated.
					if (mMagnifyBitmap != null && mMagnify != null && mMagnify.getParent() != null) {
						final int w = mMagnifyBitmap.getWidth();
						final int h = mMagnifyBitmap.getHeight();

						final float scale = Math.min((mReaderLayout.getPreferences().getMagnifyWindow() / w),
								(mReaderLayout.getPreferences().getMagnifyWindow() / h));
						
						mMagnify.setImageBitmap(mMagnifyBitmap);
						Matrix mat = new Matrix();
						mat.postScale(scale, scale);
						ZoomUtils.centerPan(mat, mMagnifyBitmap.getWidth(), mMagnifyBitmap.getHeight(), 
											mReaderLayout.getLayoutWidth(), mReaderLayout.getLayoutHeight());
						mMagnify.setImageMatrix(mat);
						mMagnify.invalidate();
						adjustMagnifyWindow();
					}
					// This is cleared whether or not anything was drawn. Every exit from run must
					// therefore send exactly one message, or magnification never restarts.
					mMagnifyThread = null;
				}
			};
			
			// Run thread in background for magnification
			mMagnifyThread = new Thread("Magnification Thread") {

				/*
				 * (non-Javadoc)
				 * @see java.lang.Thread#run()
				 */
				public void run() {
					// Initialize layout values
					File fullsizeImage = null;
					// Without high-res, the in-memory page size and a scale of 1 are used.
					int pageHeight = (int) mReaderLayout.getCurrentHeight();
					int pageWidth = (int) mReaderLayout.getCurrentWidth();
					float scale = 1.0f;
					boolean rotateWide = false;
					boolean wideImage = false;
					if (getHighRez) {
						// Get the rect offsets then run the handler
						fullsizeImage = mReaderLayout.getPageManager().getCurrentPageFullsize();
						BitmapFactory.Options info = ImageUtils.getInfo(fullsizeImage);
						pageHeight = info.outHeight;
						pageWidth = info.outWidth;
						
						// Determine if the page is larger than the layout
						if ((pageHeight < mReaderLayout.getLayoutHeight()) && (pageWidth < mReaderLayout.getLayoutWidth())) {
							// Neither dimension exceeds the layout, so there is no extra detail to
							// fetch. Only notify.
							final Message message = Message.obtain(handler);
				            message.sendToTarget();
				            return;
						}

						if (mReaderPref.isRotateWide() && (mReaderLayout.getLayoutWidth() < mReaderLayout.getHeight())) {
							rotateWide = true;
						}
						
						// The height will be larger than the width, so reverse to 
						// handle landscape images
						if (rotateWide && (info.outHeight < info.outWidth) && info.outWidth > mReaderLayout.getLayoutWidth()) {
							// Rotated wide pages are shown sideways, so the fullsize width
							// corresponds to the on-screen height.
							wideImage = true;
						}
						
						// Set the base scale
						if (wideImage) {
							scale = pageWidth / mReaderLayout.getCurrentHeight();
						} else {
							// Maps in-memory page pixels to fullsize pixels. A fullsize height of
							// 3000 over a current height of 1000 gives 3.
							scale = pageHeight / mReaderLayout.getCurrentHeight();
						}
					}
						
					// Nothing to magnify without a midpoint
					if (mMidPoint == null) {
						final Message message = Message.obtain(handler);
			            message.sendToTarget();
					} else {
						// Determine the x & y of the source
						float midX = mMidPoint.x + mReaderLayout.getPreferences().getMagOffsetX();
						float midY = mMidPoint.y + mReaderLayout.getPreferences().getMagOffsetY();
						
						if (midX < 0) {
							midX = 0.0f;
						} 
						
						if (midX > mReaderLayout.getLayoutWidth()) {
							midX = mReaderLayout.getLayoutWidth();
						}
						
						if (midY < 0) {
							midY = 0.0f;
						}
						
						if (midY > mReaderLayout.getLayoutHeight()) {
							midY = mReaderLayout.getLayoutHeight();
						}
						
						// Determine the source from the screen based size
						int sourceSize = mReaderLayout.getPreferences().getMagnifySource(); 
						float axMin;
						float ayMin;
						float axMax;
						float ayMax;
						// The source is a sourceSize square around the point, kept inside the
						// layout. With size 200 and midX 50, x runs from 0 to 200.
						if (midX - sourceSize/2 < 0) {
							axMin = 0.0f;
						} else {
							axMin = midX - sourceSize/2;
						}
						
						if (midY - sourceSize/2 < 0) {
							ayMin = 0.0f;
						} else {
							ayMin = midY - sourceSize/2;
						}
						
						if ((axMin + sourceSize) > mReaderLayout.getLayoutWidth()) {
							axMax = mReaderLayout.getLayoutWidth();
						} else {
							axMax = axMin + sourceSize;
						}
						
						if ((ayMin + sourceSize) > mReaderLayout.getLayoutHeight()) {
							ayMax = mReaderLayout.getLayoutHeight();
						} else {
							ayMax = ayMin + sourceSize;
						}
						
						// Get the pan values for the source
						final float[] pan = new float[9];

						// Only the X scale is read, so the page zoom is taken to be uniform.
						mSavedMatrix.getValues(pan);
						final float screenScale = pan[Matrix.MSCALE_X];
						final float panX = pan[Matrix.MTRANS_X];
						final float panY = pan[Matrix.MTRANS_Y];
						
						// Remove the pan from the source offsets
						axMin -= panX;
						axMax -= panX;
						ayMin -= panY;
						ayMax -= panY;

						// Undo the screen scale, keeping the source within the page
						if (axMin / screenScale < 0) {
							axMin = 0.0f;
						} else {
							axMin /= screenScale;
						}

						if (axMax / screenScale > mReaderLayout.getCurrentWidth()) {
							axMax = mReaderLayout.getCurrentWidth();
						} else {
							axMax /= screenScale;
						}

						if (ayMin / screenScale < 0) {
							ayMin = 0.0f;
						} else {
							ayMin /= screenScale;
						}

						if (ayMax / screenScale > mReaderLayout.getCurrentHeight()) {
							ayMax = mReaderLayout.getCurrentHeight();
						} else {
							ayMax /= screenScale;
						}

						// Select the source from the full size rect
						axMin *= scale;
						axMax *= scale;
						ayMin *= scale;
						ayMax *= scale;
						
						// Set up the rect for region decoding
			            final Rect rect = new Rect();
			            // The wide page is shown turned by 90 degrees. Screen y becomes source x,
			            // and screen x counts up from the source bottom.
			            if (wideImage) {
			            	rect.left = (int) ayMin;
				            rect.top = (int) (pageHeight - axMax);
				            rect.right = (int) ayMax;
				            rect.bottom = (int) (pageHeight - axMin);
			            } else {
			            	rect.set((int) axMin, (int) ayMin, (int) axMax, (int) ayMax);	
			            }
			            
						try{
							int srcWidth = rect.width();
							int srcHeight = rect.height();
							int sample = 1;
							Bitmap image = null;
							if(getHighRez) {
								// Halves by powers of two until the width is at most twice the
								// window. For width 1600 and window 300, this stops at 400 with
								// sample 4.
								while (srcWidth / 2 > mReaderLayout.getPreferences().getMagnifyWindow()) {
									srcWidth /= 2;
									srcHeight /= 2;
									sample *= 2;
								}
								
								// Estimate using 2 bytes per RGB_565 pixel of the sampled size. For
								// 400x400 at sample 4 this gives 320000.
								int size = (srcWidth * srcHeight * 2); 
								if(size > MAX_ZOOM_REGION_SIZE) {
									// Skip regions too large to decode safely
									final Message message = Message.obtain(handler);
									message.sendToTarget();
									return;
								}

								// Setup the temporary byte array to use when decoding the region
								byte[] tempStorage = new byte[16*1024];
								// Setup the decoder based on the file and if we want to share input or not
								BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(
									fullsizeImage.getAbsolutePath(), true);
								// Setup the options on how the image will be created
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Sample size for reading pixels
								options.inSampleSize = sample;
								// Set config for different bit rates
								// Using less memory with half the bytes and possibly some quality
								options.inPreferredConfig = Bitmap.Config.RGB_565;
								// Set the temp storage when accessing the file
								options.inTempStorage = tempStorage;
								// Actually decode the stream with the set options and the bitmap rect
								try {
									image = brd.decodeRegion(rect, options);
								} finally {
									// Recycle to decoder so it doesn't hold much in memory
									brd.recycle();
								}
							} else {
								// Copies the rect one to one from the displayed bitmap. This
								// assumes the page drawable is a BitmapDrawable.
								image = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(image);
								BitmapDrawable srcDraw = (BitmapDrawable) (mReaderLayout.getCurrentPage().getDrawable());
								canvas.drawBitmap(srcDraw.getBitmap(), rect, 
									new Rect(0, 0, srcWidth, srcHeight), null);
							}

							if (image != null) {
								// Handle rotation if we need to
								if (mReaderPref.isRotateWide() && wideImage)
									image = ImageUtils.rotateBitmapBy90Degrees(image);
								
								// Scale the image to the magnify window size
						        final Bitmap scaledImage = ImageUtils.createScaledImage(image, 
						        		mReaderLayout.getPreferences().getMagnifyWindow(), 
						        		mReaderLayout.getPreferences().getMagnifyWindow(), false, false);
						        // Make the source image for local zoom go away
						        image.recycle();
						        
						        // Make the finished product an image with a border
						        mMagnifyBitmap = ThumbnailUtils.createBitmapWithBorder(scaledImage);
						        // Make the resultant image used to create the border to go away
						        scaledImage.recycle();
						        
						        System.gc();
							}
						} catch (Exception e) {
						}
						
						// Notify the handler to update the magnifier
						final Message message = Message.obtain(handler);
						message.sendToTarget();
					}
				}
			};
			
			// Actual start the thread
			mMagnifyThread.start();
		}
	}
	
    /**
     * Determine the visible region of the current page within the fullsize image.
     * @return the fullsize info, or null if the fullsize image fits within the layout
     */
    protected ReaderLayoutFullsizeHolder.FullsizeInfo getFullsizeInfo() {
    	ReaderLayoutFullsizeHolder.FullsizeInfo info = null;
    	// Get the current fullsize image
		File fullsizeImage = mReaderLayout.getPageManager().getCurrentPageFullsize();
		// Get the options for the current fullsize image
		BitmapFactory.Options options = ImageUtils.getInfo(fullsizeImage);
		// Get the nominal values
		final int pageHeight = options.outHeight;
		final int pageWidth = options.outWidth;
		
		// Determine if the page is larger than the layout
		if ((pageHeight < mReaderLayout.getLayoutHeight()) && (pageWidth < mReaderLayout.getLayoutWidth())) {
			return null;
		}
		
		// Rotate wide pages only when the preference is set and the layout is portrait
		boolean rotateWide = false;
		
		if (mReaderPref.isRotateWide() && (mReaderLayout.getLayoutWidth() < mReaderLayout.getHeight())) {
			rotateWide = true;
		}
		
		// The height will be larger than the width, so reverse to 
		// handle landscape images
		boolean wideImage = false;
		if (rotateWide && (options.outHeight < options.outWidth) && options.outWidth > mReaderLayout.getLayoutWidth()) {
			wideImage = true;
		}
		
		// Set the base scale based on the _scale difference between the original image
		// and the in memory version_ via the factor between the heights
		// Set the base scale
		float scale = 1;
		if (wideImage) {
			scale = pageWidth / mReaderLayout.getCurrentHeight();
		} else {
			scale = pageHeight / mReaderLayout.getCurrentHeight();
		}
		
		// Get the pan values for the source
		final float[] pan = new float[9];
		
		mSavedMatrix.getValues(pan);
		final float screenScale = pan[Matrix.MSCALE_X];
		final float panX = pan[Matrix.MTRANS_X];
		final float panY = pan[Matrix.MTRANS_Y];
		
		// Adjust the screen scale value based on the fullsize scaling factor
		float adjustedScale = scale / screenScale;
		int left;
		int right;
		int top;
		int bottom;
		if (wideImage) {
			// A scrolled page has a negative translation, so its negation is the hidden offset.
			// For panX -150 at scale 2, left is 300.
			left = (int) (-1 * (panY) * adjustedScale);
			if (left < 0)
				left = 0;
			
			// On the rotated page the screen's right edge sets the source top, counted back from
			// pageHeight.
			top = (int) (pageHeight - (mReaderLayout.getLayoutWidth() + (-1 * panX)) * adjustedScale);
			if (top < 0)
				top = 0;
			
			right = (int) ((mReaderLayout.getLayoutHeight() + (-1 * panY)) * adjustedScale);
			if (right < 0)
				right = 0;
			
			if (right > pageWidth)
				right = pageWidth;

			bottom = (int) (pageHeight - (-1 * panX) * adjustedScale);
			if (bottom < 0)
				bottom = 0;
			
			if (bottom > pageHeight)
				bottom = pageHeight;
		} else {
			left = (int) (-1 * (panX) * adjustedScale);
			if (left < 0)
				left = 0;
			
			top = (int) (-1 * (panY) * adjustedScale);
			if (top < 0)
				top = 0;

			// The right edge is the layout width plus the hidden offset, scaled, and capped at the
			// image width.
			right = (int) ((mReaderLayout.getLayoutWidth() + (-1 * panX)) * adjustedScale);
			if (right < 0)
				right = 0;

			if (right > pageWidth)
				right = pageWidth;

			bottom = (int) ((mReaderLayout.getLayoutHeight() + (-1 * panY)) * adjustedScale);
			if (bottom < 0)
				bottom = 0;

			if (bottom > pageHeight)
				bottom = pageHeight;
		}
		
		// Initialize the fullsize image holder class
		info = new ReaderLayoutFullsizeHolder.FullsizeInfo();
		info.pageNum = mReaderLayout.getPageManager().getCurrentPageNum();
		info.isLandscape = wideImage;
		info.isRotateWide = rotateWide;
		info.scale = adjustedScale;
		info.region = new Rect(left, top, right, bottom);
		info.layoutWidth = mReaderLayout.getLayoutWidth();
		info.layoutHeight = mReaderLayout.getLayoutHeight();
		info.fullsize = fullsizeImage;
		info.view = mReaderLayout.getCurrentPage();
		
		return info;
    }
    
    protected void buildFullsizeImage() {
    	FullsizeImageTask fiTask = new FullsizeImageTask(this);
    	fiTask.execute();
    }
    
    protected void dismissMagnify() {
    	if (mMagnify != null) {
			// The view is kept for reuse, and drawMagnify re-attaches it later.
			mMagnify.setImageBitmap(null);
			mReaderLayout.removeView(mMagnify);
		}
		// Reset the timers if we dismiss
		mMagnifyFullsizeTimer = -1;
		mMagnifyStartTimer = -1;
		mMagnifyStarted = false;
    }
    
    protected void setMagnifyStarted() {
    	mMagnifyStarted = true;
    }
    
    protected boolean magnifyStarted() {
    	return mMagnifyStarted;
    }
    
    protected void setMagnifyStartTimer(long time) {
    	mMagnifyStartTimer = time;
    }
    
    protected long getMagnifyStartTimer() {
    	return mMagnifyStartTimer;
    }
    
    protected void setMagnifyFullsizeTimer(long time) {
    	mMagnifyFullsizeTimer = time;
    }
    
    protected long getMagnifyFullsizeTimer() {
    	return mMagnifyFullsizeTimer;
    }

    protected void setSavedMatrix(Matrix matrix) {
    	mSavedMatrix = matrix;
    }
    
    protected Matrix getSavedMatrix() {
    	return mSavedMatrix;
    }
    
    protected boolean isFullsize() {
    	return mFullsize;
    }
    
    protected void setFullsize(boolean fullsize) {
    	mFullsize = fullsize;
    }
}
