/*
 * Builds and drives the reader's supplementary menu, made of a sliding page-thumbnail grid inside
 * the ReaderLayout and two dialogs for moving to the previous or next issue. buildPageThumbnails
 * inflates the panel once and adds it to the layout, and showPageThumbnails and hidePageThumbnails
 * then animate it in from the left or right edge and back out again. Showing the panel dims the
 * current page, shows the action bar and switches the layout to menu touch mode. Tapping a
 * thumbnail jumps the layout to that page and closes the panel. buildDialogs must run before the
 * dialog getters, and destroy dismisses the dialogs.
 */
package com.taltavio.free.layouts.reader;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.taltavio.free.R;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.adapters.PageThumbnailAdapter;
import com.taltavio.free.adapters.PageThumbnailViewHolder;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.worker.PageManager;

/**
 * 
 * This class manages all the supplementary menu drawing and events
 * for the ReaderLayout.
 * 
 *
 */
public class ReaderLayoutMenu {
	
	private static final String TAG = ReaderLayoutMenu.class.getName(); 
	
	/**
	 * Panel width in pixels, scaled from 200 by the screen ratio; a ratio of 2.0 gives 400. Show
	 * and hide both use it to park the panel just past an edge.
	 */
	private final int THUMBNAIL_WIDTH = (int)(200 * ContextConstants.getInstance().PX_TO_DP_RATIO);
	/**
	 * Milliseconds for the slide in and out; the page dim and restore use a separate 500 ms.
	 */
	private final int THUMBNAIL_TOGGLE_DURATION = 200;
	
	private ReaderLayout mReaderLayout;
	private PageManager mPageManager;
	private Reader mReaderActivity;
	
	private LinearLayout mPageThumbnailWrapper;
	private GridView mPageThumbnailList;
	
	/**
	 * Set to -1 by hidePageThumbnails; otherwise holds whatever setPageThumbnailTimer last stored.
	 */
	private long mPageThumbnailTimer;
	private boolean mThumbnailSide; // true = left side; false = right side
	/**
	 * Tracks the menu state as a flag only, apart from the wrapper view's own visibility.
	 */
	private boolean mThumbnailVisible;	
	
	private AlertDialog mPrevComicDialog;
	private AlertDialog mNextComicDialog;
	
	/**
	 * The page manager may still be null at this point, so the thumbnail methods fetch it again
	 * from the layout when needed.
	 */
	public ReaderLayoutMenu(ReaderLayout readerLayout) {
		mReaderLayout = readerLayout;
		mPageManager = mReaderLayout.getPageManager();
		mReaderActivity = mReaderLayout.getReaderActivity();
	}
	
	/**
	 * Builds both dialogs once, choosing each variant by whether the layout reports a previous or
	 * next filename at the time of the call; until this runs, the getters return null.
	 */
	public void buildDialogs() {
		if (mReaderLayout.getPrevComicFilename() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mReaderActivity);
			builder.setMessage("Begin reading previous issue?");
			builder.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Starts a new Reader at page 0 of the adjacent issue, carries the
							// isFromIntent flag over, and finishes the current reader so the two
							// don't stack.
							Intent i = new Intent(mReaderLayout.getContext(), Reader.class);
							i.putExtra("filename", mReaderLayout.getPrevComicFilename());
							i.putExtra("isFromIntent", mReaderActivity.isFromIntent());
							i.putExtra("startingPage", 0);
							mReaderActivity.finish();
							mReaderActivity.startActivity(i);
						}
				  	})
					.setNeutralButton("Return to browser", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closes the reader without opening another issue.
							mReaderActivity.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			mPrevComicDialog = builder.create();
		} else {
			// With no previous filename, only an informational dialog with a single dismiss button
			// is built.
			AlertDialog.Builder builder = new AlertDialog.Builder(mReaderActivity);
			builder.setMessage("There are no previous issues.");
			builder.setCancelable(true)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			mPrevComicDialog = builder.create();
		}
		
		if (mReaderLayout.getNextComicFilename() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mReaderActivity);
			builder.setMessage("Begin reading next issue?")
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(mReaderLayout.getContext(), Reader.class);
							i.putExtra("filename", mReaderLayout.getNextComicFilename());
							i.putExtra("isFromIntent", mReaderActivity.isFromIntent());
							i.putExtra("startingPage", 0);
							mReaderActivity.finish();
							mReaderActivity.startActivity(i);
						}
				  	})
					.setNeutralButton("Return to browser", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mReaderActivity.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			mNextComicDialog = builder.create();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mReaderActivity);
			builder.setMessage("There are no more issues.");
			builder.setCancelable(true)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			mNextComicDialog = builder.create();
		}
	}
	
	/**
	 * Must run before showPageThumbnails or hidePageThumbnails, which both use the wrapper and
	 * grid created here.
	 */
	protected void buildPageThumbnails() {
		if(mPageManager == null) {
			mPageManager = mReaderLayout.getPageManager();
		}
		
		// Landscape on anything smaller than an extra-large screen gets the landscape layout;
		// portrait and extra-large screens use the default one.
		if (mReaderLayout.isLandscape() && ContextConstants.getInstance().SCREEN_LAYOUT != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// attachToRoot is false so the parent supplies layout parameters while the view is
			// attached explicitly by addView at the end.
			mPageThumbnailWrapper = (LinearLayout) mReaderActivity.getLayoutInflater()
				.inflate(R.layout.landscape_page_thumbnails, mReaderLayout, false);
		} else {
			mPageThumbnailWrapper = (LinearLayout) mReaderActivity.getLayoutInflater()
				.inflate(R.layout.page_thumbnails, mReaderLayout, false);
		}
		
		mPageThumbnailList = (GridView) mPageThumbnailWrapper.findViewById(R.id.pageList);
		mPageThumbnailList.setAdapter(new PageThumbnailAdapter(mReaderActivity, mPageManager));
		mPageThumbnailList.setOnItemClickListener(new ThumbnailClickListener());
		// Grid positions start at zero while the page number is one higher, so page 5 selects
		// position 4.
		mPageThumbnailList.setSelection(mPageManager.getCurrentPageNum()-1);
		mPageThumbnailList.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		
		Button scrollTopBtn = (Button) mPageThumbnailWrapper.findViewById(R.id.scroll_top_button);
		Button scrollBottomBtn = (Button) mPageThumbnailWrapper.findViewById(R.id.scroll_btm_button);
		
		scrollTopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPageThumbnailList != null && mPageManager != null) {
					mPageThumbnailList.setSelection(0);
				}
			}
		});
		
		scrollBottomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPageThumbnailList != null && mPageManager != null) {
					// Selecting the adapter count jumps to the end of the grid.
					mPageThumbnailList.setSelection(mPageThumbnailList.getAdapter().getCount());
				}
			}
		});
		
		// Starts the menu flagged as hidden; only the flag changes, and the wrapper keeps the
		// visibility it was inflated with.
		setThumbnailVisible(false);
		mReaderLayout.addView(mPageThumbnailWrapper);
	}
		
	/**
	 * Places the wrapper just off-screen and animates x to its resting spot. For the right edge
	 * with a layout width of 1080 and panel width 400 it moves from 1080 to 680. For the left edge
	 * it moves from -400 to 0. The chosen side is saved for hidePageThumbnails.
	 */
	protected void showPageThumbnails(boolean left) {
		if(mPageManager == null) {
			mPageManager = mReaderLayout.getPageManager();
		}
		
		float desiredX;
		mThumbnailSide = left; 
		
		if (left) {
			mPageThumbnailWrapper.setX(-THUMBNAIL_WIDTH);
			desiredX = 0;
		} else {
			mPageThumbnailWrapper.setX(mReaderLayout.getLayoutWidth());
			desiredX = (mReaderLayout.getLayoutWidth() - THUMBNAIL_WIDTH);
		}
		
		if(mPageThumbnailWrapper.getVisibility() == View.GONE) {
			mPageThumbnailWrapper.setVisibility(View.VISIBLE);
		}
		
		// Brought to the front so the panel draws above the page views.
		mReaderLayout.bringChildToFront(mPageThumbnailWrapper);
		mPageThumbnailList.setSelection(mPageManager.getCurrentPageNum() - 1);
		mPageThumbnailList.smoothScrollBy(1, 1); // small scroll to nudge the list after the selection
		
		ObjectAnimator animShowThumbs = ObjectAnimator.ofFloat(mPageThumbnailWrapper, "x", desiredX);
		animShowThumbs.setDuration(THUMBNAIL_TOGGLE_DURATION);
		animShowThumbs.start();
		
		// Fades the current page to 30% opacity over 500 ms while the menu is open;
		// hidePageThumbnails fades it back to full.
		ObjectAnimator animDarken = ObjectAnimator.ofFloat(mReaderLayout.getCurrentPage(), "alpha", 0.3f);
		animDarken.setDuration(500);
		animDarken.start();
		
		setThumbnailVisible(true);
		mReaderActivity.getActionBar().show();
		mReaderLayout.showPageToast(false); 
		// Switches the layout's touch handling to menu mode.
		mReaderLayout.setMode(TouchMode.MENU_OPEN);
	}
	
	/**
	 * Slides the panel off the same edge it came from, using the side saved by showPageThumbnails,
	 * restores page opacity and hides the action bar.
	 */
	protected void hidePageThumbnails() {
		float desiredX;
		
		if (mThumbnailSide) {
			desiredX = -THUMBNAIL_WIDTH;
		} else {
			desiredX = mReaderLayout.getLayoutWidth();
		}
		
		mReaderLayout.bringChildToFront(mPageThumbnailWrapper);
		ObjectAnimator animHideThumbs = ObjectAnimator.ofFloat(mPageThumbnailWrapper, "x", desiredX);
		animHideThumbs.setDuration(THUMBNAIL_TOGGLE_DURATION);
		animHideThumbs.start();
		
		ObjectAnimator animLighten = ObjectAnimator.ofFloat(mReaderLayout.getCurrentPage(), "alpha", 1f);
		animLighten.setDuration(500);
		animLighten.start();
		
		mPageThumbnailTimer = -1;
		setThumbnailVisible(false);
		mReaderActivity.getActionBar().hide();
	}
	
	/**
	 * Dismisses whichever dialogs buildDialogs created so they do not outlive the activity's
	 * window.
	 */
	protected void destroy() {
		if (mPrevComicDialog != null) {
			mPrevComicDialog.dismiss();
		}
		if (mNextComicDialog != null) {
			mNextComicDialog.dismiss();
		}
	}
	
	protected void setPageThumbnailTimer(long time) {
		mPageThumbnailTimer = time;
	}
	
	protected long getPageThumbnailTimer() {
		return mPageThumbnailTimer;
	}
	
	protected boolean isThumbnailVisible() {
		return mThumbnailVisible;
	}

	protected void setThumbnailVisible(boolean thumbnailVisible) {
		this.mThumbnailVisible = thumbnailVisible;
	}

	protected AlertDialog getPrevComicDialog() {
		return mPrevComicDialog;
	}

	protected AlertDialog getNextComicDialog() {
		return mNextComicDialog;
	}
	
	// HELPER CLASSES
	
	private class ThumbnailClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item view's tag must be a PageThumbnailViewHolder; its pageNum is the page to
			// open.
			PageThumbnailViewHolder vh = (PageThumbnailViewHolder) view.getTag();
			int newPage = vh.pageNum;
			// A failure to load the page is logged and swallowed, so the panel still closes below.
			try {
				mReaderLayout.setNewPage(newPage, true);
			} catch (Exception e) {
				Log.e(TAG, "wow there was no image - blew up");
				e.printStackTrace();
			}
			hidePageThumbnails();
			mReaderLayout.showPageToast(false);
		}
	}
}
