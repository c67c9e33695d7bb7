/*
 * Fills a file-browser row's image with a cached thumbnail for a file or directory, falling back
 * to a default directory or comic icon. The background step looks for the thumbnail in the cache
 * directory. When it is absent, comic files are queued with the shared thumbnail generator, and
 * the task polls until the file appears or a time limit passes. Every fallback result is marked
 * for update. Results are keyed by absolute path, so the UI step only touches a row still showing
 * that file.
 */
package com.taltavio.free.asynctasks;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.taltavio.free.adapters.FileBrowserViewHolder;
import com.taltavio.free.drawables.ThumbnailDrawable;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.worker.ThumbnailGeneratorSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

/**
 * AsyncTask to load bitmaps in background threads.
 */
public class ThumbnailLoaderTask extends AsyncTask<File, Void, ThumbnailDrawable> {

    private static final String TAG = ThumbnailLoaderTask.class.getName();

    /**
     * Polling waits 500 ms per try for at most 20 tries, so a thumbnail that never appears costs
     * about 10 seconds of this background thread before the default icon is used.
     */
    private static final int WAIT_TIME = 500;
    private static final int MAX_TRIES = 20;

    private WeakReference<FileBrowserViewHolder> viewHolderRef = null;
    private File mCacheDir;
    private BitmapDrawable mDefaultDir;
    private BitmapDrawable mDefaultComic;

    public ThumbnailLoaderTask(FileBrowserViewHolder viewHolder,
                               BitmapDrawable defaultDir, BitmapDrawable defaultComic) {
        viewHolderRef = new WeakReference<FileBrowserViewHolder>(viewHolder);
        mDefaultDir = defaultDir;
        mDefaultComic = defaultComic;
        // The cache directory is read once, at construction; if it is null or absent, fetching is
        // skipped and the default icon is returned.
        mCacheDir = ContextConstants.getInstance().CACHE_DIR;
    }

    @Override
    protected ThumbnailDrawable doInBackground(File... params) {
        File file = params[0];

        if (file != null && file.exists()) {
            BitmapDrawable defaultDrawable = (file.isDirectory()) ? mDefaultDir : mDefaultComic;

            ThumbnailDrawable thumbnailDrawableHolder = null;
            if (mCacheDir != null && mCacheDir.exists() && file != null && file.exists()) {
                thumbnailDrawableHolder = fetchComicThumbnailDrawable(file);
            }
            // Only reached when the cache directory was unusable, because the fetch returns a
            // non-null holder whenever it runs.
            if (thumbnailDrawableHolder == null) {
                thumbnailDrawableHolder = new ThumbnailDrawable();
                thumbnailDrawableHolder.drawable = defaultDrawable;
                thumbnailDrawableHolder.update = true;
            }
            thumbnailDrawableHolder.key = file.getAbsolutePath();
            return thumbnailDrawableHolder;
        }

        return null;
    }

    @Override
    protected void onPostExecute(ThumbnailDrawable thumbnailDrawableHolder) {
        FileBrowserViewHolder viewHolder = viewHolderRef.get();
        // A row recycled to a different file while the task ran has a path that differs from the
        // key, so the stale result is dropped.
        if (viewHolder != null && thumbnailDrawableHolder != null
                && viewHolder.file.getAbsolutePath().equals(thumbnailDrawableHolder.key)) {
            if (thumbnailDrawableHolder.drawable != null) {
                viewHolder.imageView.setImageDrawable(thumbnailDrawableHolder.drawable);
                viewHolder.imageView.invalidate();
                // Tells the row whether the shown image is a fallback: true after any default,
                // false after a cached thumbnail was read.
                viewHolder.updateThumbnail = thumbnailDrawableHolder.update;
            }
        }
    }

    private ThumbnailDrawable fetchComicThumbnailDrawable(File file) {
        ThumbnailDrawable result = null;
        if (file != null && mCacheDir != null) {
            BitmapDrawable defaultDrawable = null;
            if (file.isDirectory()) {
                defaultDrawable = mDefaultDir;
            } else {
                defaultDrawable = mDefaultComic;
            }
            result = new ThumbnailDrawable();
            String thumbnailFilename = TaltavioUtils.getThumbnailFilename(file);
            try {
                File thumbnailFile = new File(mCacheDir, thumbnailFilename);
                if (thumbnailFile == null || !thumbnailFile.exists()) {
                    // Directories are not queued with the generator, yet they still enter the
                    // polling loop below.
                    if (!file.isDirectory()) {
                        ThumbnailGeneratorSingleton.INSTANCE.addFile(file);
                    }
                    // Poll until the generator has written the thumbnail or we give up
                    int count = 0;
                    // Existence is checked before each sleep; an interrupt during a sleep ends the
                    // wait with the default icon.
                    while (!thumbnailFile.exists() && count < MAX_TRIES) {
                        try {
                            Thread.sleep(WAIT_TIME);
                            count++;
                        } catch (InterruptedException error) {
                            result.drawable = defaultDrawable;
                            result.update = true;
                            return result;
                        }
                    }
                    // Once all 20 tries are used, the default is returned with update set, even if
                    // the file appeared during the last sleep.
                    if (count >= MAX_TRIES) {
                        result.drawable = defaultDrawable;
                        result.update = true;
                        return result;
                    }
                }
                FileInputStream stream = new FileInputStream(thumbnailFile);
                // Any open or read failure lands in the catch below and falls back to the default.
                // A stream that decodes to null gives a null drawable, which the UI step ignores,
                // leaving the current image.
                Drawable drawable = BitmapDrawable.createFromStream(stream, "src");
                stream.close();
                result.drawable = drawable;
                result.update = false;
            } catch (Exception ex) {
                result.drawable = defaultDrawable;
                result.update = true;
                return result;
            }
        }
        return result;
    }
}
