package com.taltavio.free.worker;

import android.graphics.Bitmap;
import android.util.Log;

import com.taltavio.free.types.ComicFormatType;
import com.taltavio.free.utils.ContextConstants;
import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The Enum ThumbnailGeneratorSingleton.
 */
public enum ThumbnailGeneratorSingleton implements Runnable {

    /** The instance. */
    INSTANCE;

    /** The Constant TAG. */
    private static final String TAG = ThumbnailGeneratorSingleton.class.getName();

    /** The queue size. */
    private static final int QUEUE_SIZE = 30;

    /** The crawl timeout. */
    private static final int CRAWL_TIMEOUT = 5000;

    /** The last updated. */
    private long mLastUpdated;

    /** The cache dir. */
    private File mCacheDir = null;

    /** The root dir. */
    private File mRootDir = null;

    /** The ignore list. */
    private Set<String> mIgnoreList = null;

    /** The last crawled. */
    private long mLastCrawled = -1;

    /** The full throttle. */
    private boolean mFullThrottle = false;

    /** The file deque. */
    private BlockingDeque<File> mFileDeque = new LinkedBlockingDeque<File>(QUEUE_SIZE);

    /** The crawler file queue. */
    private BlockingQueue<File> mCrawlerFileQueue = new ArrayBlockingQueue<File>(QUEUE_SIZE);

    /** The generation thread. */
    private volatile Thread mGenerationThread;

    /** The stopped. */
    private volatile boolean mStopped;

    /** The thumb gen. */
    private ThumbnailGenerator mThumbGen;

    private ThumbnailGeneratorSingleton() {
        mIgnoreList = Collections.synchronizedSet(new HashSet<String>());
        mCacheDir = ContextConstants.getInstance().CACHE_DIR;
        mThumbGen = new ThumbnailGenerator();
    }

    /**
     * Gets the last updated.
     *
     * @return the last updated
     */
    public long getLastUpdated() {
        return mLastUpdated;
    }

    /**
     * Sets the root dir.
     *
     * @param file the new root dir
     */
    public void setRootDir(File file) {
        mRootDir = file;
    }

    /**
     * Start.
     */
    public void start() {
        if (mGenerationThread == null) {
            mStopped = false;
            mGenerationThread = new Thread(this, "ThumbnailGenerator");
            mGenerationThread.start();
        }
    }

    /**
     * Stop.
     */
    public void stop() {
        if (mGenerationThread != null) {
            // The interrupt wakes the thread from its sleep or a blocking take. The thread then
            // sees mStopped and leaves run.
            mStopped = true;
            mGenerationThread.interrupt();
            // Clearing the field lets a later start create a new thread.
            mGenerationThread = null;
        }
    }

    /**
     * Adds the file.
     *
     * @param file the file
     * @return true, if successful
     */
    public boolean addFile(File file) {
        // offerFirst puts the newest request at the head, so the most recent addFile call is
        // served first. It returns false without blocking once QUEUE_SIZE files are waiting.
        return mFileDeque.offerFirst(file);
    }

    /** 
     * {@inheritDoc}
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // A thread that a stop and a new start have replaced leaves too.
        while (!mStopped && mGenerationThread == Thread.currentThread()) {
            syncThumbnails();
            try {
                // The pause between passes is 100 ms at full throttle, otherwise 1000 ms.
                Thread.sleep(mFullThrottle ? 100 : 1000);
            } catch (InterruptedException exception) {
                // do nothing
            }
        }
    }

    /**
     * Sync thumbnails.
     */
    private void syncThumbnails() {
        if (mFileDeque.isEmpty()) {
            // Unless full throttle is on, the tree is crawled at most once every 5000 ms.
            // mLastCrawled starts at -1, so the first pass always crawls.
            if (mFullThrottle || new Date().getTime() - mLastCrawled > CRAWL_TIMEOUT) {
                crawlRootDir(mRootDir);
                // The time is taken after the crawl finishes, so the 5000 ms interval counts from
                // the end of the previous crawl.
                mLastCrawled = new Date().getTime();
            }

            // The priority deque is checked on every pass, so a file added by addFile stops
            // crawler work after the current thumbnail and is served next.
            while (!mCrawlerFileQueue.isEmpty() && mFileDeque.isEmpty()) {
                try {
                    File file = mCrawlerFileQueue.take();
                    Bitmap thumbnail = null;

                    if ((file.isDirectory()) && (ComicFormatType.getComicFormatTypeFromFile(file) != ComicFormatType.DIR)) {
                        thumbnail = mThumbGen.buildThumbnail(file);
                    } else {
                        thumbnail = mThumbGen.buildThumbnail(file);
                    }

                    // Files that exist but give no thumbnail are ignored by later crawls and
                    // counts, so they are not retried on every pass. The root directory is never
                    // added.
                    if (thumbnail == null && file.exists() && !file.equals(mRootDir)) {
                        mIgnoreList.add(file.getAbsolutePath());
                    }
                } catch (InterruptedException exception) {
                    // The loop is left on interrupt so that run can check mStopped.
                    break; // interrupted, just exit
                }
            }
        }

        while (!mFileDeque.isEmpty()) {
            try {
                File file = mFileDeque.takeFirst();
                Bitmap thumbnail = mThumbGen.buildThumbnail(file);

                // Unlike the crawler path, directories that give no thumbnail are not ignored
                // here, so they can be requested again.
                if (thumbnail == null && file.exists() && !file.isDirectory()) {
                    mIgnoreList.add(file.getAbsolutePath());
                } else {
                    Log.v(TAG, "successfully generated bitmap: " + file.getName());
                }
            } catch (InterruptedException exception) {
                break; // interrupted, just exit
            }
        }
    }

    /**
     * Gets the pending thumbnail count.
     *
     * @return the pending thumbnail count
     */
    public int getPendingThumbnailCount() {
        // This walks the whole tree on the caller's thread on every call. It uses the same filters
        // as crawlRootDir.
        return countFilesPendingThumbnails(mRootDir);
    }

    /**
     * Count files pending thumbnails.
     *
     * @param root the root
     * @return the int
     */
    private int countFilesPendingThumbnails(File root) {
        int val = 0;

        if (root != null && root.exists() && mCacheDir != null) {
            if (!root.isDirectory() && TaltavioUtils.isComic(root)) {
                if (!mIgnoreList.contains(root.getAbsolutePath())) {
                    File thumbnail = new File(mCacheDir, TaltavioUtils.getThumbnailFilename(root));
                    if (!thumbnail.exists()) {
                        ++val;
                    }
                }
            } else if (root.isDirectory()) {
                // depth-first traversal
                File[] files = root.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        val += countFilesPendingThumbnails(file);
                    }
                }

                File thumbnail = new File(mCacheDir, TaltavioUtils.getThumbnailFilename(root));
                // The root directory itself is never counted as pending.
                if (!thumbnail.exists() && !root.equals(mRootDir) && !mIgnoreList.contains(root.getAbsolutePath())) {
                    ++val;
                }
            }
        }

        return val;
    }

    /**
     * Crawl root dir.
     *
     * @param root the root
     * @return true, if successful
     */
    private boolean crawlRootDir(File root) {
        boolean ok = true;

        if (root != null && root.exists() && mCrawlerFileQueue != null && mCacheDir != null) {
            if (!root.isDirectory() && TaltavioUtils.isComic(root)) {
                if (!mIgnoreList.contains(root.getAbsolutePath())) {
                    File thumbnail = new File(mCacheDir, TaltavioUtils.getThumbnailFilename(root));
                    if (!thumbnail.exists()) {
                        ok = mCrawlerFileQueue.offer(root);
                    }
                }
            } else if (root.isDirectory()) {
                // depth-first traversal
                File[] files = root.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // A false result means the 30-entry crawler queue is full. The walk stops
                        // here, and the remaining files are found on a later crawl.
                        ok = crawlRootDir(file);
                        if (!ok) {
                            // queue is full, stop crawling
                            return false;
                        }
                    }
                }

                // A directory is offered after its children, so its own thumbnail comes after its
                // contents in the queue.
                if (!mIgnoreList.contains(root.getAbsolutePath())) {
                    File thumbnail = new File(mCacheDir, TaltavioUtils.getThumbnailFilename(root));
                    if (!thumbnail.exists()) {
                        ok = mCrawlerFileQueue.offer(root);
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Sets the full throttle.
     *
     * @param enable the new full throttle
     */
    public void setFullThrottle(boolean enable) {
        mFullThrottle = enable;
    }
}
