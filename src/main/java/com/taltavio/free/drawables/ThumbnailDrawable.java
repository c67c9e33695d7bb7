package com.taltavio.free.drawables;

import android.graphics.drawable.Drawable;

/**
 * A drawable together with its key and an update flag.
 */
public class ThumbnailDrawable {
    /**
     * Plain mutable holder. No field is checked or given a default beyond Java's own.
     */
    public Drawable drawable;
    public String key;
    public boolean update;
}
