/*
 * Caches a page thumbnail row's views with its comic file and zero-based page index, and is handed
 * to the loader task.
 */
package com.taltavio.free.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PageThumbnailViewHolder {
    public TextView textView;
    public ImageView imageView;
    public File comicFile;
    public int pageNum;
    public boolean updateThumbnail;
}
