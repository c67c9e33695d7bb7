/*
 * Supplies one row per page of the PageManager's comic, each showing a one-based page number and a
 * thumbnail loaded in the background. The current page's number gets a different background. The
 * page count is read once in the constructor. Every bind resets the image to a shared default page
 * drawable and then starts a loader task for the row's page index.
 */
package com.taltavio.free.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavio.free.R;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.asynctasks.PageThumbnailLoaderTask;
import com.taltavio.free.worker.PageManager;

import java.util.concurrent.RejectedExecutionException;

/**
 * List adapter used for page thumbnails.
 */
public class PageThumbnailAdapter extends BaseAdapter {

    private final static String TAG = PageThumbnailAdapter.class.getName();

    private LayoutInflater mInflater;
    private int mNumPages;
    private Drawable mPageBackground;
    private Drawable mCurrentPageBackground;
    private Reader mReaderActivity;
    private PageManager mPageManager;
    private BitmapDrawable mDefaultThumbnail;

    public PageThumbnailAdapter(Reader readerActivity, PageManager pageManager) {
        mPageManager = pageManager;
        // Cached here, so getCount reflects the page count at construction time.
        mNumPages = mPageManager.getNumPages();
        mReaderActivity = readerActivity;
        mInflater = (LayoutInflater) mReaderActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mCurrentPageBackground = mReaderActivity.getResources().getDrawable(R.drawable.page_number_blue);
        mPageBackground = mReaderActivity.getResources().getDrawable(R.drawable.page_number);

        // Decoded once and shared by all rows as the placeholder shown while a page loads.
        mDefaultThumbnail = new BitmapDrawable(BitmapFactory.decodeResource(mReaderActivity.getResources(), R.drawable.default_page));
    }

    @Override
    public int getCount() {
        return mNumPages;
    }

    @Override
    public Object getItem(int id) {
        // The item is the position itself, boxed as an Integer.
        return id;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageThumbnailViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.page_thumbnail_entry, parent, false);
            viewHolder = new PageThumbnailViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.pageIcon);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.pageNumber);

            viewHolder.pageNum = position;
            // Assigned only when the row is inflated. A recycled holder keeps the comic file it
            // got then.
            viewHolder.comicFile = mPageManager.getComic();
            convertView.setTag(viewHolder);

        } else {
            //Cast the tag
            viewHolder = (PageThumbnailViewHolder) convertView.getTag();
            // Updated before rendering so the loader task started below targets the new page, not
            // the recycled one.
            viewHolder.pageNum = position;
        }

        // Clears any thumbnail left over from the page this row showed before.
        viewHolder.imageView.setImageDrawable(mDefaultThumbnail);
        renderPageThumbnail(viewHolder);

        // pageNum is zero-based, so page index 0 is labelled "1".
        viewHolder.textView.setText(String.valueOf(viewHolder.pageNum + 1));

        // Checked on every bind, so only the row matching the current page gets the blue
        // background.
        if (viewHolder.pageNum == mPageManager.getCurrentPageNum()) {
            viewHolder.textView.setBackgroundDrawable(mCurrentPageBackground);
        } else {
            viewHolder.textView.setBackgroundDrawable(mPageBackground);
        }

        // the background drawable brings its own padding; clear it
        viewHolder.textView.setPadding(0, 0, 0, 0);

        return convertView;
    }

    /**
     * Loads the page thumbnail asynchronously.
     * @param viewHolder reference on the view holder.
     */
    public void renderPageThumbnail(PageThumbnailViewHolder viewHolder) {
        try {
            // The task receives the holder and the page index to load.
            PageThumbnailLoaderTask thumbnailLoaderTask = new PageThumbnailLoaderTask(viewHolder);
            thumbnailLoaderTask.execute(viewHolder.pageNum);
        } catch(RejectedExecutionException e) {
            // executor is full; the default thumbnail stays in place
        }
    }
}
