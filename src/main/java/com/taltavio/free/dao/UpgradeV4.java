/*
 * Rewrites every stored comic's path and directory into relative form during the upgrade to
 * version 4, inside the transaction opened by ComicDAO's helper. Each value is resolved first as
 * given, then under the external storage directory. Rows whose file or directory exists in neither
 * place are left unchanged. A false return, including one caused by any exception, makes the
 * caller skip marking the transaction successful, so none of the rewrites are kept.
 */
package com.taltavio.free.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.taltavio.free.data.Comic;
import com.taltavio.free.utils.TaltavioUtils;

import java.io.File;
import java.util.List;

/**
 * Version 4 migration. It rewrites each stored comic's path and directory into the form returned
 * by TaltavioUtils.getRelativeFilename.
 */
public class UpgradeV4 {

    private static final String TAG = UpgradeV4.class.getName();

    /**
     * Loads all the comics in the database and saves/updates those with the relative paths.
     *
     * @param db DB to update.
     * @return true if success, false otherwise.
     */
    public static boolean upgrade(SQLiteDatabase db, Context context) {
        Cursor cursor = null;
        try {
            cursor = db.query(true, ComicDAO.TABLE_COMIC,
                    new String[]{
                            ComicDAO.COL_ID,
                            ComicDAO.COL_NAME,
                            ComicDAO.COL_DIRECTORY,
                            ComicDAO.COL_PATH,
                            ComicDAO.COL_NUM_PAGES,
                            ComicDAO.COL_CURRENT_PAGE,
                            ComicDAO.COL_LAST_READ_DATE},
                    null, null, null, null, null, null);
            // Null here means the table was empty; the loop then does nothing and the method
            // reports success.
            List<Comic> comics = ComicDAO.buildComicsFromCursor(cursor);

            File storagePath = Environment.getExternalStorageDirectory();
            boolean failure = false;
            for (int i = 0; comics != null && i < comics.size(); i++) {
                Comic comic = comics.get(i);
                String absoluteFilename = comic.getPath();
                String absoluteDirectoryname = comic.getDirectory();
                String relativePath = null;
                String relativeDirectory = null;

                File file = new File(absoluteFilename);
                // For example, a stored path "Comics/a.cbz" that does not exist relative to the
                // working directory is retried as that name under the storage directory. If that
                // is missing too, the comic is skipped without counting as a failure.
                if (file == null || !file.exists()) {
                    file = new File(storagePath, absoluteFilename);
                    if (file == null || !file.exists()) {
                        continue;
                    }
                }
                relativePath = TaltavioUtils.getRelativeFilename(context, file);

                // The directory is resolved the same way, on its own. A missing directory skips
                // the comic entirely, because setPath only runs below.
                file = new File(absoluteDirectoryname);
                if (file == null || !file.exists()) {
                    file = new File(storagePath, absoluteDirectoryname);
                    if (file == null || !file.exists()) {
                        continue;
                    }
                }
                relativeDirectory = TaltavioUtils.getRelativeFilename(context, file);

                comic.setPath(relativePath);
                comic.setDirectory(relativeDirectory);
                ContentValues values = comic.generateContentValues();
                if (values != null) {
                    // An update that changes no row flags failure, but the loop keeps converting
                    // the remaining comics; the overall result is decided after the loop.
                    failure = failure | !(db.update(ComicDAO.TABLE_COMIC, values, ComicDAO.COL_ID + "=" + comic.getId(), null) > 0);
                } else {
                    // Stops at the first comic that yields no values, returning false so the whole
                    // upgrade transaction is rolled back.
                    return false;
                }
            }
            return !failure;
        } catch (Exception error) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when an exception was caught, since the try block otherwise returns.
        return false;
    }
}
