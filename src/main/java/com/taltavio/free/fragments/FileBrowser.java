/*
 * Shows one folder as a grid. refresh lists the folder, joins each file with the read state that
 * ComicDAO stores for that folder, then filters and sorts the rows and gives them to mAdapter. It
 * runs on resume, when the fragment is shown again, and after every change this class makes.
 * Clicking a comic starts Reader with its relative path, and clicking a folder pushes a child
 * FileBrowser. Multi-select state is shared between mAdapter's checkbox flag and selection, the
 * custom action bar view and the options menu; delete and toggle read act on that selection, then
 * close the mode and refresh.
 */
package com.taltavio.free.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltavio.free.R;
import com.taltavio.free.Taltavio;
import com.taltavio.free.activities.Reader;
import com.taltavio.free.adapters.FileBrowserAdapter;
import com.taltavio.free.dao.ComicDAO;
import com.taltavio.free.data.Comic;
import com.taltavio.free.data.FileBrowserEntry;
import com.taltavio.free.eventhandlers.FileBrowserScrollListener;
import com.taltavio.free.graphics.ImageUtils;
import com.taltavio.free.preferences.FileBrowserPreferences;
import com.taltavio.free.preferences.TaltavioPreferences;
import com.taltavio.free.utils.Constants;
import com.taltavio.free.utils.FileComparator;
import com.taltavio.free.utils.NumFileBrowserEntryComparator;
import com.taltavio.free.utils.TaltavioUtils;
import com.taltavio.free.worker.PageGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists one folder's sub-folders and comics with their thumbnails and read state. Each sub-folder
 * opens as a new FileBrowser on the back stack, so Up and Back return a level.
 */
public class FileBrowser extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Arguments key holding the folder's absolute path.
	 */
	private static final String DIRECTORY = "directory";

	/**
	 * refresh treats a null folder as an empty one.
	 */
	private File mDirectory;
	private FileBrowserAdapter mAdapter;
	private SharedPreferences mDefaultPreferences;
	private GoogleAnalyticsTracker mTracker;

	/**
	 * Inflated on the first startMultiSelect and reused afterwards; the two count views below stay
	 * null until then.
	 */
	private View mMultiSelectBar;
	private TextView mMultiSelectCount;
	private TextView mMultiSelectCountString;

	/**
	 * A browser for a sub-folder; the one in the main layout, built without arguments, shows the
	 * root folder.
	 */
	public static FileBrowser newInstance(File directory) {
		FileBrowser fileBrowser = new FileBrowser();
		Bundle args = new Bundle();
		// Stored as an absolute path, which onCreate turns back into a File.
		args.putString(DIRECTORY, directory.getAbsolutePath());
		fileBrowser.setArguments(args);
		return fileBrowser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Without a directory argument the browser is the root level and reads the stored root
		// folder instead.
		if (getArguments() != null && getArguments().getString(DIRECTORY) != null) {
			mDirectory = new File(getArguments().getString(DIRECTORY));
		} else {
			String rootDirectory = getActivity().getSharedPreferences(
					TaltavioPreferences.TALTAVIO_PREF_NAME, Context.MODE_PRIVATE).getString(
					TaltavioPreferences.ROOT_DIR_PREF, null);
			mDirectory = TaltavioUtils.getFile(rootDirectory, null);
		}

		// Tracking runs only when Constants enables it; otherwise mTracker stays null, which
		// onDestroy checks before stopping it.
		if (Constants.hasTracking) {
			mTracker = GoogleAnalyticsTracker.getInstance();
			mTracker.start(Constants.GA_KEY, Constants.GA_DISPATCH_TIMER, getActivity());
			mTracker.trackPageView(Constants.GA_FILE_BROWSER);
			mTracker.dispatch();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_browser_grid, container, false);
		GridView list = (GridView) view.findViewById(R.id.fileBrowserList);
		// Starts empty; the refresh in onResume fills it.
		mAdapter = new FileBrowserAdapter(this, new ArrayList<FileBrowserEntry>());
		list.setAdapter(mAdapter);
		list.setOnScrollListener(new FileBrowserScrollListener());
		list.setOnItemClickListener(this);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * A level that a sub-folder hid is shown again by the back stack without being resumed.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTracker != null) {
			mTracker.stop();
		}
	}

	/**
	 * Lists the folder again with the read state that Reader stored for it.
	 */
	public void refresh() {
		// listFiles gives null when the path is not a readable folder, so a null result and a
		// missing root both become an empty list.
		File[] files = mDirectory != null ? mDirectory.listFiles() : null;
		if (files == null) {
			files = new File[0];
		}

		ComicDAO comicDao = new ComicDAO(getActivity());
		comicDao.open();
		// One query fetches every comic stored under this folder, and the rows are then keyed by
		// path; if a path appears twice, the last row wins.
		List<Comic> comics = comicDao.fetchComicsFromDirectory(TaltavioUtils.getRelativeFilename(
				getActivity(), mDirectory));
		comicDao.close();

		Map<String, Comic> comicsByPath = new HashMap<String, Comic>();
		for (int i = 0; comics != null && i < comics.size(); i++) {
			comicsByPath.put(comics.get(i).getPath(), comics.get(i));
		}

		boolean filterRead = mDefaultPreferences.getBoolean(FileBrowserPreferences.FILTER_READ_PREF,
				FileBrowserPreferences.DEFAULT_FILTER_READ);
		List<FileBrowserEntry> entries = new ArrayList<FileBrowserEntry>();
		boolean isAllNumeric = true;
		boolean isAllNamesNumeric = true;
		boolean hasComic = false;
		for (File file : files) {
			boolean isComic = TaltavioUtils.isComic(file);
			// Plain files that are not comics are never listed.
			if (!file.isDirectory() && !isComic) {
				continue;
			}
			// Like Reader, numeric order is decided over every comic, finished ones included;
			// a level without comics decides it over its folders.
			hasComic = hasComic || isComic;
			isAllNumeric = isAllNumeric && (!isComic || TaltavioUtils.isNumeric(file.getName()));
			isAllNamesNumeric = isAllNamesNumeric && TaltavioUtils.isNumeric(file.getName());
			// A file with no stored row gets null here and so shows 0 percent.
			int percentComplete = getPercentComplete(comicsByPath.get(TaltavioUtils
					.getRelativeFilename(getActivity(), file)));
			// Example: with filtering on, a finished comic is hidden here, but it has already been
			// counted in the order flags above.
			if (filterRead && percentComplete == 100) {
				continue;
			}
			entries.add(new FileBrowserEntry(file, percentComplete));
		}

		// The same order that Reader uses to find a comic's neighbours.
		if (hasComic ? isAllNumeric : isAllNamesNumeric) {
			// Example: if every comic's name passes isNumeric, a folder among the comics does not
			// prevent this branch, because folders are left out of isAllNumeric; at a level with
			// no comics, every folder name must pass instead.
			Collections.sort(entries, new NumFileBrowserEntryComparator());
		} else {
			final FileComparator fileComparator = new FileComparator();
			// Adapts FileComparator, which compares Files, so that it can sort entries.
			Collections.sort(entries, new Comparator<FileBrowserEntry>() {
				public int compare(FileBrowserEntry lhs, FileBrowserEntry rhs) {
					return fileComparator.compare(lhs.getFile(), rhs.getFile());
				}
			});
		}

		mAdapter.setFileBrowserEntries(entries);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 0 for a comic never opened or at its first page, 100 at its last page, the share of pages
	 * read in between.
	 */
	static int getPercentComplete(Comic comic) {
		// Also used by toggleRead to decide whether every selected comic is finished.
		if (comic == null || comic.getCurrentPage() <= 0 || comic.getNumPages() <= 0) {
			return 0;
		}
		// Page numbers are zero-based, and the current page counts as read; the cut at numPages -
		// 1 makes only the last page exactly 100. With 3 pages, page 1 gives 2 * 100 / 3 = 66 and
		// page 2 gives 100. With 10 pages, page 4 gives 50 and page 8 gives 90, by integer
		// division.
		if (comic.getCurrentPage() >= comic.getNumPages() - 1) {
			return 100;
		}
		return (int) ((comic.getCurrentPage() + 1) * 100 / comic.getNumPages());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = ((FileBrowserEntry) mAdapter.getItem(position)).getFile();
		// The comic check comes first, so a folder that isComic accepts opens in Reader rather
		// than as a new level.
		if (TaltavioUtils.isComic(file)) {
			Intent intent = new Intent(getActivity(), Reader.class);
			intent.putExtra("filename", TaltavioUtils.getRelativeFilename(getActivity(), file));
			startActivity(intent);
		} else if (file.isDirectory()) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Hiding keeps this level alive under the child. Popping the back stack removes the
			// child and shows this level again, which then refreshes in onHiddenChanged.
			ft.hide(this);
			ft.add(R.id.fileBrowserWrapper, FileBrowser.newInstance(file));
			ft.setBreadCrumbTitle(file.getName());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = ((AdapterContextMenuInfo) menuInfo).position;
		// Only folders get a menu; for any other row nothing is inflated.
		if (((FileBrowserEntry) mAdapter.getItem(position)).getFile().isDirectory()) {
			getActivity().getMenuInflater().inflate(R.menu.file_browser_sub_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear_folder_thumbnails) {
			int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
			ImageUtils.clearFolderImageCache(getActivity(),
					((FileBrowserEntry) mAdapter.getItem(position)).getFile());
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// mAdapter is null until onCreateView has run; outside multi-select this method leaves the
		// menu unchanged.
		if (mAdapter != null && mAdapter.isShowCheckboxes()) {
			menu.clear();
			inflater.inflate(R.menu.file_browser_multi_select, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_filter: {
				// The stored flag is flipped and written before refresh reads it back.
				boolean filterRead = !mDefaultPreferences.getBoolean(
						FileBrowserPreferences.FILTER_READ_PREF,
						FileBrowserPreferences.DEFAULT_FILTER_READ);
				mDefaultPreferences.edit()
						.putBoolean(FileBrowserPreferences.FILTER_READ_PREF, filterRead).commit();
				Toast.makeText(getActivity(), filterRead ? R.string.filter_on : R.string.filter_off,
						Toast.LENGTH_SHORT).show();
				refresh();
				return true;
			}
			case R.id.menu_user_settings: {
				// Fully qualified because the name FileBrowserPreferences already refers to the
				// imported constants class.
				startActivity(new Intent(getActivity(),
						com.taltavio.free.activities.FileBrowserPreferences.class));
				return true;
			}
			case R.id.menu_multi_select: {
				startMultiSelect();
				return true;
			}
			case R.id.menu_delete: {
				confirmDelete();
				return true;
			}
			case R.id.menu_toggle_read: {
				toggleRead();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void startMultiSelect() {
		if (mMultiSelectBar == null) {
			mMultiSelectBar = getActivity().getLayoutInflater().inflate(
					R.layout.action_bar_multi_select, null);
			mMultiSelectCount = (TextView) mMultiSelectBar.findViewById(R.id.ab_multi_select_count);
			mMultiSelectCountString = (TextView) mMultiSelectBar
					.findViewById(R.id.ab_multi_select_count_string);
			mMultiSelectBar.findViewById(R.id.ab_multi_select_close).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							closeMultiSelect();
						}
					});
		}
		// onCreateOptionsMenu checks this flag, so it is set before invalidateOptionsMenu rebuilds
		// the menu.
		mAdapter.setShowCheckboxes(true);
		mAdapter.notifyDataSetChanged();
		getActivity().getActionBar().setCustomView(mMultiSelectBar);
		updateMultiSelectCount(mAdapter.getNumSelectedFiles());
		getActivity().invalidateOptionsMenu();
	}

	private void closeMultiSelect() {
		// Clearing the selection keeps the next multi-select from starting with old choices.
		mAdapter.setShowCheckboxes(false);
		mAdapter.clearAllSelectedFiles();
		mAdapter.notifyDataSetChanged();
		ActionBar actionBar = getActivity().getActionBar();
		// Puts the host's breadcrumbs back; the host must be a Taltavio activity for this cast to
		// hold.
		actionBar.setCustomView(((Taltavio) getActivity()).getFragmentBreadCrumbs());
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Shows the number of selected files in the multi-select action bar.
	 */
	public void updateMultiSelectCount(int count) {
		// Needs startMultiSelect to have run at least once, because the two text views are found
		// there.
		mMultiSelectCount.setText(String.valueOf(count));
		mMultiSelectCountString.setText(count == 1 ? R.string.ab_multi_select_count_singular
				: R.string.ab_multi_select_count_plural);
	}

	private void confirmDelete() {
		final Set<File> selectedFiles = mAdapter.getSelectedFiles();
		// With nothing selected, no dialog appears.
		if (selectedFiles.isEmpty()) {
			return;
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View content = inflater.inflate(R.layout.delete_dialog, null);
		LinearLayout itemWrapper = (LinearLayout) content.findViewById(R.id.delete_item_wrapper);
		for (File file : selectedFiles) {
			View listEntry = inflater.inflate(R.layout.basic_list_entry, itemWrapper, false);
			((TextView) listEntry.findViewById(R.id.message)).setText(file.getName());
			itemWrapper.addView(listEntry);
		}

		new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_dialog_title)
				.setView(content).setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean success = true;
						for (File file : selectedFiles) {
							// The delete is called before the &&, so every file is tried even
							// after an earlier failure; success stays true only if every delete
							// succeeds.
							success = TaltavioUtils.deleteFile(getActivity(), file) && success;
						}
						Toast.makeText(getActivity(), success ? R.string.delete_success_toast
								: R.string.delete_fail_toast, Toast.LENGTH_SHORT).show();
						// Ends the mode before refresh, so the new rows are drawn without
						// checkboxes.
						closeMultiSelect();
						refresh();
					}
				}).setNegativeButton("No", null).show();
	}

	/**
	 * Marks the selected comics, and those inside selected folders, read; or unread when all of
	 * them are read already.
	 */
	private void toggleRead() {
		Set<File> files = TaltavioUtils.getAllFiles(mAdapter.getSelectedFiles());
		// A null result, or a selection with no comics, ends the method without leaving
		// multi-select.
		if (files == null) {
			return;
		}
		// Keyed by relative path, which drops duplicates and gives the keys under which the DAO
		// stores comics.
		Map<String, File> filesByPath = new HashMap<String, File>();
		for (File file : files) {
			if (TaltavioUtils.isComic(file)) {
				filesByPath.put(TaltavioUtils.getRelativeFilename(getActivity(), file), file);
			}
		}
		if (filesByPath.isEmpty()) {
			return;
		}
		List<String> paths = new ArrayList<String>(filesByPath.keySet());

		ComicDAO comicDao = new ComicDAO(getActivity());
		comicDao.open();
		List<Comic> stored = comicDao.fetchComics(paths);
		Map<String, Comic> comicsByPath = new HashMap<String, Comic>();
		// allRead needs a stored row for every path, each at 100 percent. Example: three comics
		// are selected, two stored as finished and one never opened; that gives 2 stored rows for
		// 3 paths, so all three are marked read.
		boolean allRead = stored != null && stored.size() == paths.size();
		for (int i = 0; stored != null && i < stored.size(); i++) {
			comicsByPath.put(stored.get(i).getPath(), stored.get(i));
			allRead = allRead && getPercentComplete(stored.get(i)) == 100;
		}

		boolean success = true;
		for (String path : paths) {
			Comic comic = comicsByPath.get(path);
			File file = filesByPath.get(path);
			// A comic that was never opened gets a new row, named after the file, with its
			// folder's relative path.
			if (comic == null) {
				comic = new Comic();
				comic.setName(file.getName());
				comic.setPath(path);
				comic.setDirectory(TaltavioUtils.getRelativeFilename(getActivity(),
						file.getParentFile()));
			}
			// The page count is needed to set the last page; if counting fails, that comic is
			// skipped and the toast reports a failure.
			if (comic.getNumPages() <= 0) {
				try {
					comic.setNumPages(new PageGenerator(file).getNumPages());
				} catch (Exception e) {
					success = false;
					continue;
				}
			}
			// In getPercentComplete, 0 reads as unread and numPages - 1 as 100 percent.
			comic.setCurrentPage(allRead ? 0 : comic.getNumPages() - 1);
			// Same order as in confirmDelete: every comic is saved even after an earlier failure.
			success = comicDao.saveOrUpdateComic(comic) && success;
		}
		comicDao.close();

		int message;
		// The toast names the direction chosen from allRead and whether every step succeeded.
		if (allRead) {
			message = success ? R.string.mark_unread_success_toast : R.string.mark_unread_fail_toast;
		} else {
			message = success ? R.string.mark_read_success_toast : R.string.mark_read_fail_toast;
		}
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		closeMultiSelect();
		refresh();
	}
}
