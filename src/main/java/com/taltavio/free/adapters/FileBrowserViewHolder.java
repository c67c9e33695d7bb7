/*
 * Caches the child views of one file browser row together with the file bound to it. It is kept as
 * the row's tag and handed to the thumbnail loader task.
 */
package com.taltavio.free.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class FileBrowserViewHolder {
    public TextView textView;
    public ImageView imageView;
    public File file;
    public boolean updateThumbnail;
    public TextView percentView;
    public ImageView readIconView;
    public RelativeLayout readWrapperView;
    public CheckBox checkBox;
}
