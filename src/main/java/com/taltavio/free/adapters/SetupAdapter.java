/*
 * Lists an array of files for the Setup activity. Each row shows a folder or file icon and the
 * name. Only directories show the set-as-root button. setFiles replaces the array without
 * redrawing. getCount reads the array's length, so the array must be non-null.
 */
package com.taltavio.free.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltavio.free.R;
import com.taltavio.free.activities.Setup;

import java.io.File;

public class SetupAdapter extends BaseAdapter implements ListAdapter {

    private Setup mSetupActivity;
    private File[] mFiles;
    private Drawable mFolderIcon;
    private Drawable mFileIcon;

    /**
     * Both icons are loaded once and reused for every row.
     */
    public SetupAdapter(Setup setup, File[] files) {
        mSetupActivity = setup;
        mFiles = files;
        mFileIcon = mSetupActivity.getResources().getDrawable(R.drawable.file);
        mFolderIcon = mSetupActivity.getResources().getDrawable(R.drawable.folder);
    }

    /**
     * Only swaps the array. The list updates once the adapter is notified or rows are rebound.
     */
    public void setFiles(File[] files) {
        mFiles = files;
    }

    @Override
    public int getCount() {
        return mFiles.length;
    }

    @Override
    public Object getItem(int index) {
        return mFiles[index];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SetupViewHolder viewHolder;

        // Child views are looked up only for a fresh row and cached in a holder stored as the
        // view's tag.
        if (convertView == null) {
            convertView = mSetupActivity.getLayoutInflater().inflate(R.layout.file_list_entry, parent, false);
            viewHolder = new SetupViewHolder();
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.fileIcon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.fileName);
            viewHolder.button = (Button) convertView.findViewById(R.id.setAsRoot);
            // Set only at inflation. Nothing in this adapter changes it later.
            viewHolder.isParentFolder = false;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SetupViewHolder) convertView.getTag();
        }

        File file = mFiles[position];
        viewHolder.file = file;

        // Both branches set the icon and the button visibility, because a recycled row may have
        // shown the other kind of entry.
        if (file.isDirectory()) {
            viewHolder.iconView.setImageDrawable(mFolderIcon);
            viewHolder.button.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconView.setImageDrawable(mFileIcon);
            viewHolder.button.setVisibility(View.GONE);
        }

        viewHolder.nameView.setText(file.getName());

        return convertView;
    }
}
