/*
 * Estimates scroll speed from how often the first visible row changes and switches the
 * FileBrowserAdapter's thumbnail loading off above MAX_SPEED and on otherwise. Once scrolling goes
 * idle it turns loading back on and renders thumbnails for visible rows whose holder is flagged.
 */
package com.taltavio.free.eventhandlers;

import android.view.View;
import android.widget.AbsListView;

import com.taltavio.free.adapters.FileBrowserAdapter;
import com.taltavio.free.adapters.FileBrowserViewHolder;

/**
 * Turns thumbnail loading off while the list scrolls fast and renders
 * pending thumbnails once scrolling stops.
 */
public class FileBrowserScrollListener implements AbsListView.OnScrollListener {

    private final String TAG = FileBrowserScrollListener.class.getName();
    private final int MAX_SPEED = 10;
    
    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private double speed = 0;
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, 
            int visibleItemCount, int totalItemCount) {
        // Speed changes only when the first visible row changes; until then the last estimate
        // keeps applying.
        if (previousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            // This gives rows per second from the gap since the previous change: 50 ms gives 20,
            // so loading goes off, and 200 ms gives 5, so it stays on. A zero gap gives Infinity,
            // and the first change, measured from time 0, gives nearly 0.
            speed = ((1.0/(currTime-previousEventTime)) * 1000.0);
            
            previousFirstVisibleItem = firstVisibleItem;
            previousEventTime = currTime;
        }

        FileBrowserAdapter fba = (FileBrowserAdapter)view.getAdapter();
        
        if (speed > MAX_SPEED) {
            fba.setLoadThumbnails(false);
        } else {
            fba.setLoadThumbnails(true);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        FileBrowserAdapter fba = (FileBrowserAdapter)view.getAdapter();
        
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

            fba.setLoadThumbnails(true);
            updateThumbnails(view);
        }
        
    }
    
    private void updateThumbnails(AbsListView view) {
        FileBrowserAdapter fba = (FileBrowserAdapter)view.getAdapter();
        
        // Child indexes run from 0 to last minus first, so child i is the row at the first visible
        // position plus i.
        for (int i = 0; i <= (view.getLastVisiblePosition() - view.getFirstVisiblePosition()); i++) {
            View v = view.getChildAt(i);
            
            if (v != null) {
                FileBrowserViewHolder fbvh = (FileBrowserViewHolder) v.getTag();
                
                if (fbvh != null) {
                    if (fbvh.updateThumbnail) {
                        fba.renderImageView(fbvh);
                    }
                }
            }
        }
    }

}
