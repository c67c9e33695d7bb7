package com.taltavio.free.layouts.reader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.taltavio.free.activities.Reader;
import com.taltavio.free.exceptions.CorruptedFileException;
import com.taltavio.free.graphics.ZoomUtils;
import com.taltavio.free.preferences.ReadingDirectionType;
import com.taltavio.free.touch.TouchUtils;
import com.taltavio.free.utils.Constants;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.worker.PageManager;

import java.util.Date;

/**
 * Contains the Touch handler for changing pages / zooming etc. This layout is
 * responsible for handling all the devices touch input to dynamically animate
 * pages scrolling. The layout houses three ImageViews which are filled with
 * page Bitmaps from the PageManager. When user scrolls to the left or right the
 * layout will pull a new page bitmap and shift them to the left or right.
 */

public class ReaderLayout extends FrameLayout {

    private static final String TAG = ReaderLayout.class.getName();

    /** Height that the layout can use */
    private float mLayoutHeight;

    /** Width that the layout can use */
    private float mLayoutWidth;

    /** Height of the currently displayed page */
    private float mCurrentHeight;

    /** Width of the currently displayed page */
    private float mCurrentWidth;

    /** Current size scale on the page */
    private float mCurrentScale;

    /** Scale of prev / next pages */
    private float mPrevScale;
    private float mNextScale;

    /** Boolean flags for zoom and pan */
    private boolean mZoomed = false;
    private boolean mHasMoved = false;

    /**
     * What we believe the total x pan thus far has been since first pressing
     * screen.
     */
    private float mPanPageTurnOffset = 0;
    /** Most recent x & y pan adjustment. */
    private PointF mPanAdjustmentAmount = null;
    /** Page turning is disabled once the user has dragged while panning. */
    private boolean mPanPageChangeDisabled = false;

    /** Mid point of pinch */
    private PointF mMidPoint;
    private PointF mMagnifyPrevMidPoint;

    /** offsets for initial finger touch and final finger release */
    private float mStartX;
    private float mStartY;
	private float mScrollByX;
	private float mScrollByY;

	/** Touch start and end points */
    private PointF mStartPoint;
    private PointF mEndPoint;

    /** Boolean flag for landscape / portrait orientation */
    private boolean mLandscape = false;

    /** Gap on left/right between pages */
    private final float PAGE_OFFSET = 20;

    /** Minimum pinch touch spacing required to allow zooming */
    private final float ZOOM_THRESHOLD = 100f;

    /** Maximum zoom amount allowed */
    private final float MAX_ZOOM = 3;

    /** Default duration for page turn animations in ms */
    private final int PAGE_TURN_DURATION = 300;

    /*
     * Minimum width on left and right side of page to allow an immediate page
     * turn when in click to turn page mode and the side is pressed.
     */
    private final int PAGE_TURN_REGION_WIDTH = 150;

    /**
     * Amount to pan before a page turn when there is no action available in
     * the pan direction.
     */
    private final int PAN_PAGE_TURN_OFFSET = 100;
    
    /**
     * Maximum amount of jitter allowed between two pinch points when magnifying. If
     * amount of jitter exceeds threshold magnification dismissed.
     */
    private final int MAGNIFY_SPACING_JITTER_THRESHOLD = 50; 
    
    /** Number of ms beyond MAGNIFY_START_WAIT when user long holds */
    private final int MAGNIFY_FULLSIZE_WAIT = 500;

    /** Maximum movement for a release to still count as a tap */
    private final float JITTER_THRESHOLD = 75;

    /** Amount of jitter allowed before detecting movement */
    private final int TOUCH_JITTER = 10;

    /** Number of ms before magnify starts */
    private final int MAGNIFY_START_WAIT = 500;

    /** Current touch mode */
    private TouchMode mMode;

    private ImageView mCurrentPage;
    private ImageView mNextPage;
    private ImageView mPrevPage;

    private String mNextComicFilename;
    private String mPrevComicFilename;

    private PageManager mPageManager;

    private Context mContext;
    private Reader mReaderActivity;
    private Toast mPageToast;

    private RectF mDisplayRect;

    private ReaderLayoutMenu mMenu;
    private ReaderLayoutPreferences mPref;
    private ReaderLayoutZoom mZoom;

    /* Initial distance between two fingers on screen */
    private float mOriginalSpacing;

    public ReaderLayout(Reader readerActivity, PageManager pageManager,
            String nextComicFilename, String prevComicFilename)
            throws Exception {

        // The application context is used for this layout and all its views.
        super(readerActivity.getApplicationContext());

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.BLACK);

        mPageManager = pageManager;
        mReaderActivity = readerActivity;
        mContext = readerActivity.getApplicationContext();

        mNextComicFilename = nextComicFilename;
        mPrevComicFilename = prevComicFilename;

        mPref = new ReaderLayoutPreferences(this);
        refreshPreferences();

        mMenu = new ReaderLayoutMenu(this);
        mZoom = new ReaderLayoutZoom(this, mPref);

        this.initializeDisplayMetrics();
        this.initializeViews();
        this.initializeCurrentPage();

        mMenu.buildPageThumbnails();
        mMenu.buildDialogs();

    }

    public void refreshPreferences() {
        mPref.setSystemPreferences();
        displayRotationUpdate();
        mPageManager.setRotateWide(mPref.isRotateWide());

        if (mPref.isDisableLandscape()) {
            mReaderActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mReaderActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Checks the default display orientation and overrides fit to width when
     * the display is wider than it is tall, clearing the override again when
     * it is taller than wide.
     */
    private void displayRotationUpdate() {
        Display display = mReaderActivity.getWindowManager()
                .getDefaultDisplay();

        // The fit-to-width override is set only when the display is wider than tall and is cleared
        // only when it is strictly taller. A square display leaves it unchanged.
        if (!mPref.isFitToWidth() && display.getHeight() < display.getWidth()) {
            mPref.setFitToWidthOverride(true);
        } else if (display.getHeight() > display.getWidth()) {
            mPref.setFitToWidthOverride(null);
        }
    }

    public void onResume() {
        if (mPref != null) {
            mPref.setSystemPreferences();
        }
    }

    public void onPause() {
        resetCurrentPageZoom();
    }

    public void destroy() {
        mMenu.destroy();
    }

    /**
     * Called on the initial layout creation and when view changed, for example
     * screen rotation. Used to update the layout dimensions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Update displays metrics if the layout grew
        if (getWidth() > mLayoutWidth || getHeight() > mLayoutHeight) {
            mLayoutWidth = getWidth();
            mLayoutHeight = getHeight();

            mPageManager.setLayoutWidth((int) mLayoutWidth);
            mPageManager.setLayoutHeight((int) mLayoutHeight);
        }

        mDisplayRect.set(0f, 0f, mLayoutWidth, mLayoutHeight);

        // Keep the fullscreen state in sync with the thumbnail menu
        if (mMenu.isThumbnailVisible()) {
            toggleFullscreen(false);
        } else {
            toggleFullscreen(true);
        }
    }

    /**
     * Intercept all touch input noting whether the user is zooming
     * or changing pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            // Touches are refused until both neighbours are cached. The exceptions are a missing
            // previous page at the beginning and a missing next page at the end. Without this, a
            // drag could reveal an empty neighbour view.
            if ((mPageManager.getNextPageFromCache() == null && !mPageManager
                    .isAtEnd())
                    || (mPageManager.getPrevPageFromCache() == null && !mPageManager
                            .isAtBeginning())) {
                /*
                 * Surrounding pages are still loading, so show the loading
                 * message and ignore this touch.
                 */
                showPageToast(true);
                // DO_NOTHING makes the move handlers, the second-finger handler and the release
                // branches all skip this gesture.
                mMode = TouchMode.DO_NOTHING;
            } else {
                mHasMoved = false;
                mStartPoint = new PointF(ev.getX(), ev.getY());
                mStartX = ev.getRawX();
                mStartY = ev.getRawY();

                // Neighbours are refilled on every touch-down. That is how the blank views created
                // after a page turn get their bitmaps.
                setupPages();

                if (!mMenu.isThumbnailVisible()) {
                    mMenu.setPageThumbnailTimer(new Date().getTime());

                    if (!mZoomed) {
                        mMode = TouchMode.CHANGE;
                    } else {
                        /*
                         * If user touches full sized page, restore to previous
                         * zoom level
                         */
                        resetCurrentPageZoom();
                        // On a zoomed page, the press first restores the saved zoom and then pans,
                        // so the drag never turns pages directly.
                        mMode = TouchMode.PAN;
                    }
                } else {
                    // A touch closes the thumbnail menu
                    mMode = TouchMode.MENU_CLOSE;
                }
            }
        }

        // Returning false never takes the event from the children. This method only inspects
        // ACTION_DOWN to choose the mode before onTouchEvent handles the gesture.
        return false;
    }

    /**
     * Get the current display's size and orientation and initialize the
     * layout dimensions from it.
     */
    private void initializeDisplayMetrics() {
        mLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        mDisplayRect = new RectF();
        Display display = mReaderActivity.getWindowManager()
                .getDefaultDisplay();

        mLayoutWidth = display.getWidth();
        // The starting height is 48 px below the display height. onLayout raises it once the real
        // layout is larger.
        mLayoutHeight = display.getHeight() - Constants.FOOTER_BAR_HEIGHT;

        // Update the display rectangle
        mDisplayRect.set(0, 0, mLayoutWidth, mLayoutHeight);
    }

    /**
     * Create three main views for currentPage, nextPage, and previousPage.
     */
    private void initializeViews() {
        /* Previous Page */
        mPrevPage = new ImageView(mContext);
        mPrevPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPrevPage.setScaleType(ScaleType.MATRIX);
        this.addView(mPrevPage);

        /* Current Page */
        mCurrentPage = new ImageView(mContext);
        mCurrentPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mCurrentPage.setScaleType(ScaleType.MATRIX);
        this.addView(mCurrentPage);

        /* Next Page */
        mNextPage = new ImageView(mContext);
        mNextPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mNextPage.setScaleType(ScaleType.MATRIX);
        this.addView(mNextPage);
    }

    /**
     * Stick the bitmap into its respective imageview and then calculate the
     * correct scale and offsets. During the scaling we pay attention to what
     * the fit to width setting currently is. Set the resulting matrix on the
     * view.
     * 
     * @param bmp
     *            The page's bitmap to manipulate
     * @param page
     *            The imageview to set the dimensions on
     * @return The scale size that was applied to the page, or -1 if nothing
     *         was set up
     */
    private float setupPage(Bitmap bmp, ImageView page) {
        // -1 is returned when there is no bitmap, for example the previous page at the beginning.
        // The stored neighbour scale is then -1.
        float scale = -1;

        if (bmp != null && page != null) {
            scale = 1.0f;
            // Setup pages for user-view.
            page.setImageBitmap(bmp);

            if (bmp != null) {

                if (!mPref.isFitToWidth()) {
                    // Without fit to width, the whole page fits the layout. With a layout of
                    // 800x1200 and a page of 1000x2000, min(0.8, 0.6) = 0.6; with fit to width the
                    // scale is 0.8.
                    scale = Math.min(mLayoutWidth / bmp.getWidth(),
                            mLayoutHeight / bmp.getHeight());
                } else {
                    scale = mLayoutWidth / bmp.getWidth();
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                /*
                 * Do not allow fit to width / height to scroll off the page
                 * initially.
                 */
                ZoomUtils.centerPan(matrix, bmp.getWidth(), bmp.getHeight(),
                                mLayoutWidth, mLayoutHeight);

                page.setImageMatrix(matrix);
            }
        }
        
        return scale;
    }

    private void setupPrevPage() {
        // The neighbours rest one layout width plus a 20 px gap off screen. On an 800 px layout,
        // the previous page sits at -820 for left-to-right reading and at 820 for right-to-left.
        mPrevPage
                .setX(mPref.getReadingDirection() == ReadingDirectionType.RIGHT_TO_LEFT ? this
                        .getWidth() + PAGE_OFFSET : (this.getWidth() + PAGE_OFFSET)
                        * -1);
        Bitmap bmp = mPageManager.getPrevPageFromCache();
        mPrevScale = setupPage(bmp, mPrevPage);
    }

    private void setupNextPage() {
        mNextPage
                .setX(mPref.getReadingDirection() == ReadingDirectionType.LEFT_TO_RIGHT ? this
                        .getWidth() + PAGE_OFFSET : (this.getWidth() + PAGE_OFFSET)
                        * -1);
        Bitmap bmp = mPageManager.getNextPageFromCache();
        mNextScale = setupPage(bmp, mNextPage);
    }

    /**
     * Draw the previous/next pages to ImageViews and set their X positions off
     * screen according to direction of comic reading.
     */
    private void setupPages() {
        // Both neighbours are hidden while their bitmaps and matrices are replaced, then shown
        // again.
        mPrevPage.setVisibility(View.GONE);
        mNextPage.setVisibility(View.GONE);

        this.setupPrevPage();
        this.setupNextPage();

        mPrevPage.setVisibility(View.VISIBLE);
        mNextPage.setVisibility(View.VISIBLE);
    }

    /**
     * This only acts when a full-size image is showing. It puts the current page's bitmap and the
     * saved matrix back on the view.
     */
    private void resetCurrentPageZoom() {
        if (mZoom.isFullsize()) {
            mCurrentPage.setImageBitmap(mPageManager.getCurrentPage());
            mCurrentPage.setImageMatrix(mZoom.getSavedMatrix());
            mCurrentPage.invalidate();

            // Explicit call to reset full sized view
            mZoom.setFullsize(false);
        }
    }

    /**
     * Handle page movements while dragging in change mode. A long press
     * without movement opens the page thumbnail menu.
     * 
     * @param event
     *            The MotionEvent from onTouchEvent
     */
    private void touchMoveChange(MotionEvent event) {
        
        // Check amount of x/y jitter
    	float currentX = event.getRawX();
    	// This is the horizontal delta since the last handled move. mStartX is advanced below,
    	// except when a long press returns early.
    	mScrollByX = currentX - mStartX;
        double distance = this.touchMovementDistance(event);

        // Distance is measured from the touch-down point in view coordinates. Staying within 10 px
        // for longer than the menu long-press time opens the thumbnails, with the side chosen by
        // which half of the layout the finger is on.
        if (distance > TOUCH_JITTER) {
            mHasMoved = true;
        } else if (!mHasMoved) {
            // A long-press time of 0 disables the long-press menu. The move is then ignored until
            // the finger leaves the jitter range.
            if (mPref.getMenuLongPress() == 0) {
                return;
            }
            if (new Date().getTime() - mMenu.getPageThumbnailTimer() > mPref
                            .getMenuLongPress()) {
                if (currentX <= mLayoutWidth / 2) {
                    toggleFullscreen(false);
                    mMenu.showPageThumbnails(true);
                } else {
                    toggleFullscreen(false);
                    mMenu.showPageThumbnails(false);
                }

                return;
            }
        }

        mStartX = currentX;

        // All three views move by the same delta, so the neighbours slide in at the same gap.
        mPrevPage.setX(mPrevPage.getX() + mScrollByX);
        mCurrentPage.setX(mCurrentPage.getX() + mScrollByX);
        mNextPage.setX(mNextPage.getX() + mScrollByX);

        invalidate();
    }

    /**
     * Handle re-sizing the current page when user is pinching. If the overall
     * spacing between the user's fingertips hasn't pass a certain threshold
     * then ignore the operation. The scale is kept between the page's base
     * scale and MAX_ZOOM. This code will also disallow the page to be shifted
     * off the screen.
     * 
     * @param event
     *            A MotionEvent from onTouchEvent
     */
    private void touchMoveZoom(MotionEvent event) {
        float newDist = TouchUtils.spacing(event);
        if (newDist >= ZOOM_THRESHOLD) {
            // The ratio compares against the spacing recorded at the second finger's press and is
            // applied to the saved matrix, not to the live one, so each move sets an absolute zoom
            // for the gesture instead of compounding. For example, a spacing of 200 growing to 300
            // gives 1.5.
            float scale = newDist / mOriginalSpacing;

            // The view's own matrix is overwritten from the saved one, changed, and then handed
            // back through setImageMatrix so the view applies it.
            Matrix oldMatrix = mCurrentPage.getImageMatrix();
            Matrix matrix;

            try {
            	matrix = mZoom.getSavedMatrix();
                // If getSavedMatrix throws IllegalStateException, this move is dropped and the
                // view matrix stays as it was.
                oldMatrix.set(matrix);
            } catch (IllegalStateException e) {
                return;
            }

            float matrixValues[] = new float[9];
            oldMatrix.getValues(matrixValues);
            float xscale = matrixValues[Matrix.MSCALE_X];

            // Check maximum scale
            if (scale * xscale > MAX_ZOOM) {
                // The product is clamped to the range mCurrentScale..MAX_ZOOM. For example, a
                // saved x scale of 2.5 and a ratio of 1.5 give 3.75, so the ratio becomes 3 / 2.5
                // = 1.2. Pinching below the fit scale snaps back to mCurrentScale.
                scale = MAX_ZOOM / xscale;
            } else if (scale * xscale < mCurrentScale) {
                scale = mCurrentScale / xscale;
            }

            oldMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
            adjustCurrentPagePan(oldMatrix);

            mCurrentPage.setImageMatrix(oldMatrix);
            mCurrentPage.invalidate();
        }
    }

    /**
     * Handle movements in pan mode. If the page is zoomed and is larger than
     * the screen the user drag around to view the whole page.
     * 
     * @param event
     */
    private void touchMovePan(MotionEvent event) {
        Matrix oldMatrix = mCurrentPage.getImageMatrix();
        try {
        	oldMatrix.set(mZoom.getSavedMatrix());
        } catch (IllegalStateException e) {
            return;
        }

        float currentX = event.getRawX();
        float currentY = event.getRawY();
        mScrollByX = currentX - mStartX;
        mScrollByY = currentY - mStartY;

        double distance = this.touchMovementDistance(event);

        if (distance > TOUCH_JITTER) {
            mHasMoved = true;
        } else if (!mHasMoved) {
            if (mPref.getMenuLongPress() == 0) {
                return;
            }
            if (new Date().getTime() - mMenu.getPageThumbnailTimer() > mPref
                            .getMenuLongPress()) {
                if (currentX <= mLayoutWidth / 2) {
                    toggleFullscreen(false);
                    mMenu.showPageThumbnails(true);
                } else {
                    toggleFullscreen(false);
                    mMenu.showPageThumbnails(false);
                }

                return;
            }
        }

        mStartX = currentX;
        mStartY = currentY;

        // mScrollByX and mScrollByY are deltas from the last handled move, because mStartX and
        // mStartY were just advanced. They are not offsets from the touch-down point.
        oldMatrix.postTranslate(mScrollByX, mScrollByY);
        AdjustPanType adjustType = adjustCurrentPagePan(oldMatrix);

        mCurrentPage.setImageMatrix(oldMatrix);

        // This stores the clamped position as the new baseline for the next move.
        Matrix matrix = mZoom.getSavedMatrix();
        matrix.set(mCurrentPage.getImageMatrix());

        /*
         * See if we've panned to the edge, if so switch to turn page mode. The
         * changePage method will horizontally align the page if this condition
         * is met.
         */
        if (adjustType == AdjustPanType.X
                && (Math.abs(mPanPageTurnOffset) > PAN_PAGE_TURN_OFFSET)) {
            // far enough, switch to turn page mode
            mMode = TouchMode.CHANGE;
        } else {
            // Once the user has dragged, disable page turning for this gesture
            if (mHasMoved) {
                // A drag that stays inside the page makes getPageChangeDirection return RESET on
                // release. This way panning around a zoomed page never turns it by accident.
                mPanPageChangeDisabled = true;
            }

            mCurrentPage.invalidate();
        }
    }

    /**
     * Try and distinguish really small movements from subtle distance changes
     * that represent bigger real pinches.
     * 
     * @param event
     */
    private void touchMoveMagnify(MotionEvent event) {
        float d = TouchUtils.spacing(event);

        // A spacing of 0 never dismisses the magnifier. Otherwise the fingers must stay within 50
        // px of the starting spacing: for a start of 200, anything outside 150..250 is treated as
        // a real pinch and hands over to ZOOM.
        if (d != 0 && (d > mOriginalSpacing + MAGNIFY_SPACING_JITTER_THRESHOLD
                || d < mOriginalSpacing - MAGNIFY_SPACING_JITTER_THRESHOLD)) {
            mZoom.dismissMagnify();
            mMode = TouchMode.ZOOM;

        } else {

            mMidPoint = TouchUtils.midPoint(event);
            
            if (mMidPoint != null) {
                mZoom.setMidpoint(mMidPoint);

                // -1 marks the timer as unset, so the start time is taken only on the first
                // magnify move of a gesture.
                if (mZoom.getMagnifyStartTimer() == -1) {
                    mZoom.setMagnifyStartTimer(new Date().getTime());
                }

                /*
                 * If magnify has started and amount of jitter between
                 * previous and current midpoint is acceptable, then start
                 * the fullsize timer.
                 */
                if (mZoom.magnifyStarted() && (mMagnifyPrevMidPoint != null && 
                    Math.abs(mMidPoint.x - mMagnifyPrevMidPoint.x) <= TOUCH_JITTER
                    && Math.abs(mMidPoint.y - mMagnifyPrevMidPoint.y) <= TOUCH_JITTER)) {
                    
                    // The full-size timer starts only after the magnifier is showing and while the
                    // midpoint stays within TOUCH_JITTER (10 px) on both axes. Full size therefore
                    // needs at least MAGNIFY_START_WAIT + MAGNIFY_FULLSIZE_WAIT, 1000 ms in total.
                    if (mZoom.getMagnifyFullsizeTimer() == -1) {
                        mZoom.setMagnifyFullsizeTimer(new Date().getTime());
                    }

                    /*
                     * If the full timer has passed MAGNIFY_FULLSIZE_WAIT
                     * milliseconds draw the magnifier at full size.
                     */
                    if (new Date().getTime() - mZoom.getMagnifyFullsizeTimer() > MAGNIFY_FULLSIZE_WAIT) {
                        mZoom.drawMagnify(true);
                    }
                } else {
                    // When the midpoint jitters, or the magnifier has not started yet, it is drawn
                    // at normal size once 500 ms have passed. Clearing the full-size timer makes
                    // the stable 500 ms wait start again.
                    if (new Date().getTime() - mZoom.getMagnifyStartTimer() > MAGNIFY_START_WAIT) {
                        mZoom.setMagnifyFullsizeTimer(-1);
                        mZoom.drawMagnify(false);
                        mZoom.setMagnifyStarted();
                    }
                }

                if (mMagnifyPrevMidPoint == null) {
                    mMagnifyPrevMidPoint = new PointF();
                }

                // The stored midpoint is reused instead of reallocated. It is the reference for
                // the jitter check on the next move.
                mMagnifyPrevMidPoint.set(mMidPoint.x, mMidPoint.y);

            }
        }
    }

    /**
     * Odds are you want to call this to find out if you should be changing a
     * page.
     * 
     * @return PageChangeDirection PREV/NEXT/RESET, or null if none applies
     */
    private PageChangeDirection getPageChangeDirection() {
        PageChangeDirection change = null;
        // A pan gesture that actually dragged is always reset, whatever the page offset.
        if (mMode == TouchMode.PAN && mPanPageChangeDisabled) {
            change = PageChangeDirection.RESET;
        } else {
            int tolerance = mPref.getPageTurnTolerance();
            // The tolerance is measured on the current view's x offset. With a tolerance of 100, x
            // = 150 is a drag to the right and x = -150 is a drag to the left; anything in between
            // counts as a tap or short drag.
            boolean rightPage = mCurrentPage.getX() > tolerance ? true : false;
            boolean leftPage = mCurrentPage.getX() < (tolerance * -1) ? true : false;

            ReadingDirectionType readingDir = mPref.getReadingDirection();

            /* If you didn't pass threshold then reset */
            if (!rightPage && !leftPage) {
                // mStartX is the last raw x seen during the gesture, so for a tap it is where the
                // finger went down. On an 800 px layout, the turn regions are x < 150 and x > 650.
                if (mPref.isClickPageTurn()) {
                    if (readingDir == ReadingDirectionType.LEFT_TO_RIGHT) {
                        if (mStartX > mLayoutWidth - PAGE_TURN_REGION_WIDTH) {
                            /*
                             * Just pressed in the right region of the page
                             * while reading left to right so turn page
                             */
                            return PageChangeDirection.NEXT;
                        } else if (mStartX < PAGE_TURN_REGION_WIDTH) {
                            /*
                             * Just pressed in the left region of the page while
                             * reading left to right so turn page
                             */
                            return PageChangeDirection.PREV;
                        }
                    }

                    if (readingDir == ReadingDirectionType.RIGHT_TO_LEFT) {
                        /*
                         * Just pressed in the right region of the page while
                         * reading right to left so turn page
                         */
                        if (mStartX > mLayoutWidth - PAGE_TURN_REGION_WIDTH) {
                            return PageChangeDirection.PREV;
                        } else if (mStartX < PAGE_TURN_REGION_WIDTH) {
                            /*
                             * Just pressed in the left region of the page while
                             * reading right to left so turn page
                             */
                            return PageChangeDirection.NEXT;
                        }
                    }
                }

                return PageChangeDirection.RESET;
            }

            /*
             * The page was dragged past the tolerance to the right or left, so
             * pick the direction according to the reading direction.
             */

            if (readingDir == ReadingDirectionType.LEFT_TO_RIGHT) {
                if (leftPage) {
                    change = PageChangeDirection.NEXT;
                } else if (rightPage) {
                    change = PageChangeDirection.PREV;
                }
            }

            if (readingDir == ReadingDirectionType.RIGHT_TO_LEFT) {
                if (leftPage) {
                    change = PageChangeDirection.PREV;
                } else if (rightPage) {
                    change = PageChangeDirection.NEXT;
                }
            }
        }

        return change;
    }

    /**
     * Decides to either change the page, reset it back into place or offer
     * the previous/next comic when at the beginning/end.
     * 
     * @return Returns true if the next/prev page exceeded a threshold and was
     *         ultimately changed.
     */
    private boolean changePage() {
        PageChangeDirection change = this.getPageChangeDirection();
        boolean pageChanged = false;

        if (change == PageChangeDirection.PREV) {

            // At the first page the view snaps back and the previous-comic dialog is offered
            // instead.
            if (!mPageManager.isAtBeginning()) {
                pageChanged = true;
                handlePrevPage();
            } else {
                handleReset();
                mMenu.getPrevComicDialog().show();
            }
        } else if (change == PageChangeDirection.NEXT) {

            // At the last page the view snaps back and the next-comic dialog is offered instead.
            if (!mPageManager.isAtEnd()) {
                pageChanged = true;
                handleNextPage();
            } else {
                handleReset();
                mMenu.getNextComicDialog().show();
            }
        } else if (change == PageChangeDirection.RESET) {
            handleReset();

            // If user 'tapped' the screen then pull up menu
            if ((mPref.getMenuLongPress() == 0 && this.touchMovementDistance() < JITTER_THRESHOLD)) {
                boolean showPrev = mStartX < mLayoutWidth / 2;
                toggleFullscreen(false);
                mMenu.showPageThumbnails(showPrev);
            }
        }

        return pageChanged;
    }

    private double touchMovementDistance() {
        // This is the straight-line distance in view coordinates. For example, dx 30 and dy 40
        // give 50.
        double dx = Math.abs(mStartPoint.x - mEndPoint.x);
        double dy = Math.abs(mStartPoint.y - mEndPoint.y);

        return Math.sqrt(
                Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    private double touchMovementDistance(MotionEvent ev) {
        double dx = Math.abs(mStartPoint.x - ev.getX());
        double dy = Math.abs(mStartPoint.y - ev.getY());

        return Math.sqrt(
                Math.pow(dx, 2) + Math.pow(dy, 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:

            // A second finger is ignored during a blocked gesture or after the first finger has
            // dragged. The spacing recorded here is the reference for both the magnify jitter and
            // the zoom ratio.
            if (mMode != TouchMode.DO_NOTHING && !mHasMoved) {
                mOriginalSpacing = TouchUtils.spacing(event);
                mMode = TouchMode.MAGNIFY;
            }

            break;

        case MotionEvent.ACTION_UP:
            toggleFullscreen(true);
            mEndPoint = new PointF(event.getX(), event.getY());

            if (mMode == TouchMode.CHANGE || mMode == TouchMode.PAN) {

                // After a real page turn in non-fit-to-width mode, zoom is dropped. In
                // fit-to-width mode, handlePrevPage or handleNextPage decide whether the new page
                // starts zoomed.
                if (this.changePage()) {
                    if (!mPref.isFitToWidth()) {
                        mZoomed = false;
                        mZoom.setFullsize(false);
                    }
                    // Show the new page number
                    showPageToast(false);
                } else if (mZoomed) {
                    // The page snapped back but stays zoomed, so the full-size image is rebuilt
                    // for it.
                    mZoom.buildFullsizeImage();
                }

            } else if (mMode == TouchMode.ZOOM) {
                float[] matrixValues = new float[9];

                Matrix currentMatrix = mCurrentPage.getImageMatrix();

                // Check to see if the matrix is bigger than the view
                currentMatrix.getValues(matrixValues);
                float xscale = matrixValues[Matrix.MSCALE_X];

                Matrix nm = mZoom.getSavedMatrix();
                nm.set(mCurrentPage.getImageMatrix());

                /* Make sure we've actually zoomed before storing full size */
                mZoomed = xscale > mCurrentScale;

                /*
                 * There are only two cases allowed when zooming: allow zoom if
                 * we've zoomed and allow zooming at the original scale if the
                 * page height is greater than display's
                 */
                if (mCurrentPage.getDrawable().getIntrinsicHeight() * xscale > mLayoutHeight
                        && xscale == mCurrentScale) {
                    mZoomed = true;
                }

                if (mZoomed) {
                    // We've zoomed so build the full size image
                    mZoom.buildFullsizeImage();
                }
            } else if (mMode == TouchMode.MAGNIFY) {
                mZoom.dismissMagnify();
            } else if (mMode == TouchMode.MENU_CLOSE) {
                mMenu.hidePageThumbnails();
            }

            // reset mode, the gesture is done
            mMode = TouchMode.DO_NOTHING;
            // Per-gesture pan state is cleared so the next touch starts with no accumulated edge
            // offset.
            mPanPageTurnOffset = 0;
            mPanPageChangeDisabled = false;
            break;

        case MotionEvent.ACTION_MOVE:

            if (mMode == TouchMode.CHANGE) {
                touchMoveChange(event);
            } else if (mMode == TouchMode.ZOOM) {
                touchMoveZoom(event);
            } else if (mMode == TouchMode.PAN) {
                touchMovePan(event);
            } else if (mMode == TouchMode.MAGNIFY) {
                // Magnify moves are skipped when SCREEN_LAYOUT is SCREENLAYOUT_SIZE_NORMAL. The
                // mode stays MAGNIFY, so the release only dismisses.
                if (ContextConstants.getInstance().SCREEN_LAYOUT
                        != Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    touchMoveMagnify(event);
                }
            }

            break;
        }

        // Consuming every event keeps the rest of the gesture, moves and release, coming to this
        // view.
        return true;
    }

    private void animatePages(ImageView dumpPage, float dumpPageX,
            ImageView mainPage, float mainPageX) {

        ObjectAnimator animDump = ObjectAnimator.ofFloat(dumpPage, "x",
                dumpPageX);
        animDump.setDuration(PAGE_TURN_DURATION);

        ObjectAnimator animMain = ObjectAnimator.ofFloat(mainPage, "x",
                mainPageX);
        animMain.setDuration(PAGE_TURN_DURATION);
        animMain.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The full-size image is rebuilt only after the new page has slid into place.
                if (mZoomed) {
                    mZoom.buildFullsizeImage();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

        });
        animMain.start();
        animDump.start();
    }

    /**
     * Called when moving to the previous page. The previous view takes the
     * place of the current view, the current view becomes the next view and
     * a fresh view is created for the previous page. The current scale is
     * then recalculated for the fit to width setting.
     */
    private void handlePrevPage() {

        // The page manager moves first so updateComic and later cache lookups see the new
        // position. The saved matrix is taken from the view that is about to become current.
        mPageManager.retreatPage();
        Matrix matrix = mZoom.getSavedMatrix();
        matrix.set(mPrevPage.getImageMatrix());

        mReaderActivity.updateComic();

        float direction;
        if (mPref.getReadingDirection() == ReadingDirectionType.RIGHT_TO_LEFT) {
            direction = (this.getWidth() + PAGE_OFFSET) * -1;
        } else {
            direction = this.getWidth() + PAGE_OFFSET;
        }

        animatePages(mPrevPage, 0, mCurrentPage, direction);
        // The view that was showing the next page is discarded. The current view slides off to
        // become the next view, and the previous view becomes current.
        this.removeView(mNextPage);

        mNextPage = mCurrentPage;
        mCurrentPage = mPrevPage;

        mCurrentWidth = mCurrentPage.getDrawable().getIntrinsicWidth();
        mCurrentHeight = mCurrentPage.getDrawable().getIntrinsicHeight();

        if (!mPref.isFitToWidth()) {
            mCurrentScale = Math.min(mLayoutWidth / mCurrentWidth,
                    mLayoutHeight / mCurrentHeight);
        } else {
            // reset current scale with previous /next page scale
            mCurrentScale = mPrevScale;
            matrix = mZoom.getSavedMatrix();
            matrix.set(mCurrentPage.getImageMatrix());

            // Page is taller than the display at this width, so allow panning
            if ((mLayoutWidth / mCurrentWidth) > (mLayoutHeight / mCurrentHeight)) {
                mZoomed = true;
                mMode = TouchMode.PAN;
            }
        }

        // The replacement view stays empty until setupPages fills it on the next touch-down.
        mPrevPage = new ImageView(this.getContext());
        mPrevPage
                .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        mPrevPage.setScaleType(ScaleType.MATRIX);
        this.addView(mPrevPage);

        toggleFullscreen(true);
    }

    /**
     * Called when moving to the next page. The next view takes the place of
     * the current view, the current view becomes the previous view and a
     * fresh view is created for the next page. The current scale is then
     * recalculated for the fit to width setting.
     */
    private void handleNextPage() {

        // This mirrors handlePrevPage with the roles of the previous and next views swapped.
        mPageManager.advancePage();
        Matrix matrix = mZoom.getSavedMatrix();
        matrix.set(mNextPage.getImageMatrix());

        mReaderActivity.updateComic();

        // Set up the next page for a push into the current page view
        float direction;
        if (mPref.getReadingDirection() == ReadingDirectionType.RIGHT_TO_LEFT) {
            direction = this.getWidth() + PAGE_OFFSET;
        } else {
            direction = (this.getWidth() + PAGE_OFFSET) * -1;
        }

        animatePages(mNextPage, 0, mCurrentPage, direction);
        // The view that was showing the previous page is discarded, and the outgoing current view
        // takes its place.
        this.removeView(mPrevPage);

        mPrevPage = mCurrentPage;
        mCurrentPage = mNextPage;

        mCurrentWidth = mCurrentPage.getDrawable().getIntrinsicWidth();
        mCurrentHeight = mCurrentPage.getDrawable().getIntrinsicHeight();

        if (!mPref.isFitToWidth()) {
            mCurrentScale = Math.min(mLayoutWidth / mCurrentWidth,
                    mLayoutHeight / mCurrentHeight);
        } else {
            mCurrentScale = mNextScale;
            matrix = mZoom.getSavedMatrix();
            matrix.set(mCurrentPage.getImageMatrix());

            // See if we'll auto-pan in fit to width mode
            if ((mLayoutWidth / mCurrentWidth) > (mLayoutHeight / mCurrentHeight)) {
                mZoomed = true;
                mMode = TouchMode.PAN;
            }
        }

        mNextPage = new ImageView(this.getContext());
        mNextPage
                .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        mNextPage.setScaleType(ScaleType.MATRIX);
        this.addView(mNextPage);

        toggleFullscreen(true);
    }

    /**
     * Allow the current layout to reset every view to its original state.
     */
    private void handleReset() {
        ObjectAnimator animReset = ObjectAnimator.ofFloat(mCurrentPage, "x",
                0);
        animReset.setDuration(PAGE_TURN_DURATION);

        // These resting x positions must match setupPrevPage and setupNextPage, or a snap-back
        // would leave the neighbours where the next drag does not expect them.
        float prevX = mPref.getReadingDirection() == ReadingDirectionType.RIGHT_TO_LEFT ? this
                .getWidth() + PAGE_OFFSET : (this.getWidth() + PAGE_OFFSET) * -1;
        ObjectAnimator animPrev = ObjectAnimator.ofFloat(mPrevPage, "x",
                prevX);
        animPrev.setDuration(PAGE_TURN_DURATION);

        float nextX = mPref.getReadingDirection() == ReadingDirectionType.RIGHT_TO_LEFT ? (this
                .getWidth() + PAGE_OFFSET) * -1 : this.getWidth() + PAGE_OFFSET;
        ObjectAnimator animNext = ObjectAnimator.ofFloat(mNextPage, "x",
                nextX);
        animNext.setDuration(PAGE_TURN_DURATION);

        animPrev.start();
        animReset.start();
        animNext.start();
    }

    /**
     * Display a small text box at the bottom of the screen with the current
     * page number, or a loading message when pages are still loading.
     */
    protected void showPageToast(boolean load) {
        String pageString = null;

        if (mPref.isDisplayPageNum()) {
            pageString = "Page " + (mPageManager.getCurrentPageNum() + 1)
                    + " of " + mPageManager.getNumPages();
        }

        // The loading message replaces any page text.
        if (load) {
            pageString = "Loading...";
        }

        if (pageString != null && !pageString.isEmpty()) {
            // One toast is reused so a new message replaces the old one instead of queuing behind
            // it.
            if (mPageToast == null) {
                mPageToast = Toast.makeText(mContext, pageString,
                        Toast.LENGTH_SHORT);
                mPageToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            } else {
                mPageToast.setText(pageString);
            }

            mPageToast.show();
        }
    }

    /**
     * Keeps the current page in view after a zoom or pan and reports along
     * which axes the matrix had to be adjusted.
     * 
     * @param oldMatrix . The matrix assigned to the scroll image
     */
    private AdjustPanType adjustCurrentPagePan(Matrix oldMatrix) {
        // centerPan clamps the matrix so the page stays on screen and returns how far it had to
        // push the page back on each axis. A non-zero x means the user is dragging against a
        // horizontal edge.
        PointF adjust = ZoomUtils.centerPan(oldMatrix, mCurrentWidth,
                        mCurrentHeight, mLayoutWidth, mLayoutHeight);

        /*
         * Tally total x pan for page turn. If user pans right/left to edge
         * long enough the page is turned.
         */
        mPanPageTurnOffset += adjust.x;

        mPanAdjustmentAmount = new PointF();
        mPanAdjustmentAmount.x = adjust.x;
        mPanAdjustmentAmount.y = adjust.y;

        // NONE means the page moved freely, X or Y means only that axis hit an edge, and BOTH
        // means both axes were clamped.
        if (adjust.x == 0f && adjust.y == 0f) {
            return AdjustPanType.NONE;
        } else if (Math.abs(adjust.x) > 0 && adjust.y == 0f) {
            return AdjustPanType.X;
        } else if (adjust.x == 0 && adjust.y != 0) {
            return AdjustPanType.Y;
        } else {
            return AdjustPanType.BOTH;
        }
    }

    private void initializeCurrentPage() throws Exception {
        // Setup current page which includes a zoom event
        Bitmap bmp = mPageManager.getCurrentPage();

        // An uncached current page is loaded directly. If that also fails, the file is treated as
        // corrupted.
        if (bmp == null) {
            bmp = mPageManager.getPage(mPageManager.getCurrentPageNum());

            /*
             * If for some reason this page isn't cached then go and grab the
             * page directly. If this doesn't return anything the file is
             * treated as corrupted.
             */
            if (bmp == null) {
                throw new CorruptedFileException();
            }
        }

        mCurrentWidth = bmp.getWidth();
        mCurrentHeight = bmp.getHeight();
        mCurrentScale = setupPage(bmp, mCurrentPage);

        // The midpoint starts non-null because touchMoveZoom scales around it.
        mMidPoint = new PointF();

        // A copy of the fitted matrix becomes the baseline that zoom and pan start from.
        Matrix matrix = new Matrix();
        matrix.set(mCurrentPage.getImageMatrix());
        mZoom.setSavedMatrix(matrix);

        // In fit-to-width mode, a page taller than the layout opens zoomed and ready to pan.
        if (mPref.isFitToWidth()) {
            if (mLayoutWidth / bmp.getWidth() > mLayoutHeight
                    / bmp.getHeight()) {
                mZoom.buildFullsizeImage();
                mZoomed = true;
                mMode = TouchMode.PAN;
            }
        }
        
        toggleFullscreen(true);
    }

    /**
     * Called when first loading a comic or when user jumps to page via
     * thumbnail menu.
     * 
     * @param pageNum
     *            The page number to jump to
     * @param resetSurrounding
     *            Set to true to clear any surrounding next/previous pages.
     * @throws Exception
     */
    protected void setNewPage(int pageNum, boolean resetSurrounding)
            throws Exception {
        // Clearing the neighbours keeps stale pages from showing until setupPages refills them.
        if (resetSurrounding) {
            this.resetNextAndPrevious();
        }

        mPageManager.setCurrentPageNum(pageNum);
        this.initializeCurrentPage();
    }

    /**
     * Clear the bitmaps of the previous and next page views.
     */
    protected void resetNextAndPrevious() {
        mPrevPage.setImageBitmap(null);
        mPrevPage.invalidate();
        mNextPage.setImageBitmap(null);
        mNextPage.invalidate();
    }

    private void toggleFullscreen(boolean toggle) {
        // Fullscreen is entered only when requested and the dim preference is on. Every other case
        // forces the status bar to show.
        if (toggle && mPref.isDimNotifBar()) {
            mReaderActivity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mReaderActivity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mReaderActivity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mReaderActivity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.requestLayout();
    }

    protected ReaderLayoutPreferences getPreferences() {
        return mPref;
    }

    protected ImageView getCurrentPage() {
        return mCurrentPage;
    }

    protected ImageView getNextPage() {
        return mNextPage;
    }

    protected ImageView getPrevPage() {
        return mPrevPage;
    }

    protected void setMode(TouchMode mode) {
        mMode = mode;
    }

    protected float getCurrentWidth() {
        return mCurrentWidth;
    }

    protected float getCurrentHeight() {
        return mCurrentHeight;
    }

    protected float getLayoutWidth() {
        return mLayoutWidth;
    }

    protected float getLayoutHeight() {
        return mLayoutHeight;
    }

    protected boolean isLandscape() {
        return mLandscape;
    }

    protected Reader getReaderActivity() {
        return mReaderActivity;
    }

    protected PageManager getPageManager() {
        return mPageManager;
    }

    protected String getNextComicFilename() {
        return mNextComicFilename;
    }

    protected String getPrevComicFilename() {
        return mPrevComicFilename;
    }

}
