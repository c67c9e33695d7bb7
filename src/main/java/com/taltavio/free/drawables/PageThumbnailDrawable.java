package com.taltavio.free.drawables;

import android.graphics.drawable.Drawable;

/**
 * A drawable together with the page number it belongs to.
 */
public class PageThumbnailDrawable {
    /**
     * Plain mutable holder. pageNum ties the drawable to its page.
     */
    public int pageNum;
    public Drawable drawable;
}
