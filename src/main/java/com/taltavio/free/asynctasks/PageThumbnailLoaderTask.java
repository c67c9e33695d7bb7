/*
 * Renders one comic page thumbnail off the UI thread and shows it in a list row. The background
 * step renders the page passed to execute and tags the drawable with its page number. The UI step
 * shows it only if the row holder still displays that page.
 */
package com.taltavio.free.asynctasks;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.taltavio.free.adapters.PageThumbnailViewHolder;
import com.taltavio.free.drawables.PageThumbnailDrawable;
import com.taltavio.free.worker.PageGenerator;

import java.lang.ref.WeakReference;

/**
 * AsyncTask to load bitmaps in background threads.
 */
public class PageThumbnailLoaderTask extends AsyncTask<Integer, Void, PageThumbnailDrawable> {

    /**
     * Weak, so a pending task does not keep a scrolled-away row's holder alive; once the holder is
     * collected, both steps do nothing.
     */
    private WeakReference<PageThumbnailViewHolder> mViewHolderRef = null;

    public PageThumbnailLoaderTask(PageThumbnailViewHolder viewHolder) {
        mViewHolderRef = new WeakReference<PageThumbnailViewHolder>(viewHolder);
    }

    @Override
    protected PageThumbnailDrawable doInBackground(Integer... params) {
        PageThumbnailViewHolder viewHolder = mViewHolderRef.get();
        // Only the first parameter is used, as the page number. A missing or negative page, or a
        // collected holder, yields null and leaves the image unchanged.
        if (viewHolder != null && params != null && params.length > 0 && params[0] >= 0) {
            PageGenerator pageGenerator = new PageGenerator(viewHolder.comicFile);
            Bitmap bitmap = pageGenerator.generatePageThumbnailImage(params[0]);
            if (bitmap != null) {
                PageThumbnailDrawable pageThumbnailDrawable = new PageThumbnailDrawable();
                pageThumbnailDrawable.drawable = new BitmapDrawable(bitmap);
                pageThumbnailDrawable.pageNum = params[0];
                return pageThumbnailDrawable;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(PageThumbnailDrawable pageThumbnailDrawableHolder) {
        PageThumbnailViewHolder viewHolder = mViewHolderRef.get();
        if (viewHolder != null && pageThumbnailDrawableHolder != null) {
            // Rows are recycled, so a holder that moved from page 3 to page 7 while page 3 was
            // rendering ignores the late page-3 result.
            if (viewHolder.pageNum == pageThumbnailDrawableHolder.pageNum) {
                if (pageThumbnailDrawableHolder.drawable != null) {
                    viewHolder.imageView.setImageDrawable(pageThumbnailDrawableHolder.drawable);
                    viewHolder.imageView.invalidate();
                }
            }
        }
    }
}
