/*
 * Shows a dialog, which cannot be cancelled, listing external storage so the user can walk the
 * folder tree and confirm one folder as the app's root directory. A header row labelled Parent
 * folder keeps the directory being shown in its view holder. Clicking the header moves up and
 * clicking a folder moves down; each move reloads the shared SetupAdapter with the new sorted
 * listing. setAsRoot takes the folder from the clicked row's holder, asks for confirmation, saves
 * it, and then shows help before relaunching Taltavio.
 */
package com.taltavio.free.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavio.free.Taltavio;
import com.taltavio.free.R;
import com.taltavio.free.adapters.SetupAdapter;
import com.taltavio.free.adapters.SetupViewHolder;
import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.utils.FileComparator;

import java.io.File;
import java.util.Arrays;

/**
 * Lets the user browse from external storage and pick a root directory. The choice is stored as
 * rootDirPref in "fileBrowserPref", and then Taltavio is restarted.
 */
public class Setup extends Activity {

	private static final String TAG = Setup.class.getName();
	private ListView mFileList;
	/**
	 * Header row; the file in its tag's holder is the directory currently listed.
	 */
	private RelativeLayout mParentFolder;
	private Drawable mParentFolderIcon;
	private AlertDialog mRootSelectorDialog;
	private SharedPreferences mPreferences;

	/**
	 * This activity, used as the Context inside dialog listeners, where this refers to the
	 * listener.
	 */
	private Setup mCurrentActivity;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup);

		ActionBar abar = getActionBar();
		abar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.action_bar_bg));
		abar.setTitle("Taltavio");
		abar.setDisplayHomeAsUpEnabled(true);

		mCurrentActivity = this;
		mPreferences = getSharedPreferences(TaltavioPreferences.TALTAVIO_PREF_NAME,
				Context.MODE_PRIVATE);

		mParentFolderIcon = getResources().getDrawable(R.drawable.folder_up);

		File storageDir = Environment.getExternalStorageDirectory();
		File[] files = storageDir.listFiles();
		// Storage that can't be listed gives null, which is replaced by an empty listing.
		if (files == null) {
			files = new File[0];
		}

		// Listing order comes from FileComparator, here and after every move.
		Arrays.sort(files, new FileComparator());

		mFileList = (ListView) getLayoutInflater()
				.inflate(R.layout.file_list, null);

		SetupViewHolder viewHolder = new SetupViewHolder();
		mParentFolder = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.file_list_entry, mFileList, false);
		mParentFolder.setClickable(false);
		viewHolder.iconView = (ImageView) mParentFolder
				.findViewById(R.id.fileIcon);
		viewHolder.iconView.setImageDrawable(mParentFolderIcon);
		viewHolder.nameView = (TextView) mParentFolder
				.findViewById(R.id.fileName);
		viewHolder.nameView.setText("Parent folder");
		viewHolder.isParentFolder = true;
		// The header starts at the storage directory itself, so the first Parent folder click
		// lists its parent.
		viewHolder.file = storageDir;

		mParentFolder.setTag(viewHolder);

		// Added before setAdapter, which older ListView versions require; the list then wraps the
		// adapter in a HeaderViewListAdapter.
		mFileList.addHeaderView(mParentFolder);

		mFileList.setAdapter(new SetupAdapter(this, files));

		mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * android.widget.AdapterView.OnItemClickListener#onItemClick(android
			 * .widget.AdapterView, android.view.View, int, long)
			 */
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Every row, the header included, carries a SetupViewHolder in its tag.
				SetupViewHolder viewHolder = (SetupViewHolder) view.getTag();

				if (viewHolder.isParentFolder) {
					// Moving up writes the parent into the header's own holder, so repeated clicks
					// keep climbing: /a/b, then /a, then /.
					File parentFile = viewHolder.file.getParentFile();
					viewHolder.file = parentFile;

					// When the new folder has no existing parent, the header is dimmed to 30%
					// opacity and set clickable.
					if (parentFile.getParentFile() == null
							|| !parentFile.getParentFile().exists()) {
						mParentFolder.setAlpha(0.3f);
						mParentFolder.setClickable(true);

					}

				} else if (viewHolder.file != null && viewHolder.file.isDirectory()) {
					// Entering a folder restores the header's opacity and points it at that
					// folder, so the next Parent folder click lists that folder's parent.
					mParentFolder.setAlpha(1.0f);
					SetupViewHolder parentViewHolder = (SetupViewHolder) mParentFolder
							.getTag();
					parentViewHolder.file = viewHolder.file;
					mParentFolder.setClickable(false);

				} else {
					// Plain files are not entered and the listing stays as it is.
					return;
				}

				File[] files = viewHolder.file.listFiles();
				// A null listing becomes an empty array so the sort and the adapter get a list
				// they can use.
				if (files == null || files.length == 0) {
					files = new File[0];
				}

				Arrays.sort(files, new FileComparator());

				// The list's adapter is the header wrapper, so the SetupAdapter is taken from
				// inside it.
				SetupAdapter adapter = (SetupAdapter) ((HeaderViewListAdapter) mFileList
						.getAdapter()).getWrappedAdapter();

				adapter.setFiles(files);
				adapter.notifyDataSetChanged();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select the root directory");
		// Back cannot dismiss it, so the dialog stays until a root is chosen.
		builder.setCancelable(false);

		mRootSelectorDialog = builder.create();

		mRootSelectorDialog.setView(mFileList, 5, 5, 5, 5);
		mRootSelectorDialog.show();

	}

	/**
	 * Sets the root for the application
	 * 
	 * @param view
	 *            The click view
	 */
	public void setAsRoot(View view) {

		// gets the file view holder
		SetupViewHolder viewHolder = (SetupViewHolder) ((RelativeLayout) view
				.getParent()).getTag();
		// The clicked control's parent row holds the holder; its folder is stored as an absolute
		// path.
		final String rootPath = viewHolder.file.getAbsolutePath();

		String message = "Do you want to set \"" + rootPath
				+ "\" as your root directory?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(message);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				SharedPreferences.Editor editor = mPreferences.edit();
				// commit writes synchronously, so the root is stored before Taltavio is started
				// again.
				editor.putString(TaltavioPreferences.ROOT_DIR_PREF, rootPath);
				editor.commit();

				dialog.dismiss();
				mRootSelectorDialog.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						mCurrentActivity);
				builder.setTitle("Help");
				builder.setCancelable(false);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								Intent intent = new Intent(mCurrentActivity,
										Taltavio.class);
								// CLEAR_TOP brings back the existing Taltavio instance, and finish()
								// removes Setup from the stack.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						});

				AlertDialog helpDialog = builder.create();
				helpDialog.setView(
						getLayoutInflater().inflate(R.layout.help_reader, null),
						15, 15, 15, 15);

				helpDialog.show();
			}

		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
}
