/*
 * Binds a list of file browser entries to rows that show the file name, reading progress, an icon
 * and an optional selection checkbox. Selected files live in a set owned by the adapter. Each
 * checkbox click adds or removes its file and then reports the new count to the host FileBrowser
 * fragment. On each bind the row first gets a default folder or comic icon. When thumbnail loading
 * is on, a background task is then started for that row's file. The constructor casts its fragment
 * to FileBrowser and reads its activity, so it needs an attached FileBrowser.
 */
package com.taltavio.free.adapters;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavio.free.R;
import com.taltavio.free.asynctasks.ThumbnailLoaderTask;
import com.taltavio.free.data.FileBrowserEntry;
import com.taltavio.free.fragments.FileBrowser;
import com.taltavio.free.graphics.ThumbnailUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * List adapter used for the file browser.
 */
public class FileBrowserAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = FileBrowserAdapter.class.getName();

    /**
     * When false, rows keep the default folder or comic icon and no loader task is started.
     */
    private boolean mLoadThumbnails = true;
    /**
     * Read on every bind, so a change takes effect as rows are next rebound.
     */
    private boolean mShowCheckboxes;

    private LayoutInflater mInflater;
    private List<FileBrowserEntry> mFileBrowserEntries;

    /**
     * Built once here and handed to every loader task, so rows share the same default drawables.
     */
    private BitmapDrawable mDefaultDir;
    private BitmapDrawable mDefaultComic;

    private FileBrowser mFragment;
    /**
     * java.io.File compares by path, so adding the same path twice keeps a single entry.
     */
    private Set<File> mSelectedFiles;

    /**
     * Throws ClassCastException unless the fragment is a FileBrowser, and needs the fragment to be
     * attached so getActivity() is non-null.
     */
    public FileBrowserAdapter(Fragment fragment, List<FileBrowserEntry> fileBrowserEntries) {
        mFragment = (FileBrowser) fragment;
        mInflater = (LayoutInflater) mFragment.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFileBrowserEntries = fileBrowserEntries;
        mDefaultComic = ThumbnailUtils.getDefaultComicThumbnail(mFragment.getActivity().getApplicationContext());
        mDefaultDir = ThumbnailUtils.getDefaultDirectoryThumbnail(mFragment.getActivity().getApplicationContext());
        mSelectedFiles = new HashSet<File>();
    }

    /**
     * Only swaps the reference. The list on screen changes once the adapter is notified or rows
     * are rebound.
     */
    public void setFileBrowserEntries(List<FileBrowserEntry> fileBrowserEntries) {
        mFileBrowserEntries = fileBrowserEntries;
    }

    public List<FileBrowserEntry> getFileBrowserEntries() {
        return mFileBrowserEntries;
    }

    /**
     * Ignores null and paths that no longer exist on disk. Re-adding a selected file leaves the
     * set unchanged.
     */
    public void addSelectedFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        mSelectedFiles.add(file);
        logSelectedFiles();
    }

    /**
     * The same existence check applies, so a file deleted while selected stays in the set until
     * clearAllSelectedFiles.
     */
    public void removeSelectedFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        mSelectedFiles.remove(file);
        logSelectedFiles();
    }

    /**
     * Returns the adapter's own set, so changes made through it change which rows bind as checked.
     */
    public Set<File> getSelectedFiles() {
        return mSelectedFiles;
    }

    public int getNumSelectedFiles() {
        return mSelectedFiles.size();
    }

    public void clearAllSelectedFiles() {
        mSelectedFiles.clear();
        logSelectedFiles();
    }

    private void logSelectedFiles() {
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
        return mFileBrowserEntries != null ? mFileBrowserEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFileBrowserEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBrowserViewHolder viewHolder;

        // A null convertView means a fresh row. Its child views are looked up once and cached in a
        // holder stored as the view's tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_browser_entry, parent, false);
            viewHolder = new FileBrowserViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.entryTitle);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.entryIcon);
            viewHolder.percentView = (TextView) convertView.findViewById(R.id.readText);
            viewHolder.readIconView = (ImageView) convertView.findViewById(R.id.readIcon);
            viewHolder.readWrapperView = (RelativeLayout) convertView.findViewById(R.id.readWrapper);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // One listener serves every row. The clicked file comes from the checkbox tag, not the
            // row position.
            viewHolder.checkBox.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileBrowserViewHolder) convertView.getTag();
        }

        if (isShowCheckboxes()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        final FileBrowserEntry fbe = mFileBrowserEntries.get(position);
        final File f = fbe.getFile();

        viewHolder.file = f;
        // Reset on every bind because a recycled checkbox still carries the previous row's file.
        viewHolder.checkBox.setTag(f);
        viewHolder.textView.setText(f.getName());
        viewHolder.updateThumbnail = true;

        // Set explicitly in both branches so a recycled checkbox does not keep the old row's
        // checked state.
        if (mSelectedFiles.contains(viewHolder.file)) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        // 0 hides the progress area. 100 shows the finished icon without text. A value such as 42
        // shows the unfinished icon with the text "42%".
        if (fbe.getPercentComplete() == 0) {
            viewHolder.readWrapperView.setVisibility(View.GONE);
        } else {
            viewHolder.readWrapperView.setVisibility(View.VISIBLE);
            if (fbe.getPercentComplete() == 100) {
                viewHolder.readIconView.setImageResource(R.drawable.book_finished_small);
                viewHolder.percentView.setVisibility(View.GONE);
            } else {
                viewHolder.readIconView.setImageResource(R.drawable.book_unfinished_small);
                viewHolder.percentView.setText(fbe.getPercentComplete() + "%");
                viewHolder.percentView.setVisibility(View.VISIBLE);
            }
        }

        // The default goes in before any load starts, so a recycled row never shows the previous
        // file's thumbnail.
        BitmapDrawable drawable;
        if (f.isDirectory()) {
            drawable = mDefaultDir;
        } else {
            drawable = mDefaultComic;
        }

        viewHolder.imageView.setImageDrawable(drawable);

        if (mLoadThumbnails) {
            renderImageView(viewHolder);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        CheckBox checkbox = (CheckBox) view;

        // A CompoundButton toggles before its click listener runs, so isChecked() is already the
        // new state.
        if (checkbox.isChecked()) {
            addSelectedFile((File) view.getTag());
        } else {
            removeSelectedFile((File) view.getTag());
        }

        // Called after every click, so the fragment's count matches the set size.
        mFragment.updateMultiSelectCount(getNumSelectedFiles());
    }

    public void setShowCheckboxes(boolean showCheckboxes) {
        mShowCheckboxes = showCheckboxes;
    }

    public boolean isShowCheckboxes() {
        return mShowCheckboxes;
    }

    public void setLoadThumbnails(boolean load) {
        mLoadThumbnails = load;
    }

    /**
     * Renders the thumbnail image for a row item.
     * @param viewHolder reference to the view holder.
     */
    public void renderImageView(FileBrowserViewHolder viewHolder) {
        try {
            // A new task is started on every bind, so fast scrolling can queue many tasks for the
            // same holder.
            ThumbnailLoaderTask task = new ThumbnailLoaderTask(viewHolder, mDefaultDir, mDefaultComic);
            task.execute(viewHolder.file);
        } catch(RejectedExecutionException e) {
            // executor is full; the default thumbnail stays in place
        }
    }
}
