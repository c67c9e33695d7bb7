/*
 * Caches one setup row's icon, name, set-as-root button and bound file. It is kept as the row's
 * tag.
 */
package com.taltavio.free.adapters;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class SetupViewHolder {
    public TextView nameView;
    public ImageView iconView;
    public File file;
    public Button button;
    public boolean isParentFolder;
}
