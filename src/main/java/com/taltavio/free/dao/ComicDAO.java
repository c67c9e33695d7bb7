package com.taltavio.free.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltavio.free.data.Comic;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the comic table. open() must be called before any query or write, and close()
 * releases the helper.
 */
public class ComicDAO {

    private static final String TAG = ComicDAO.class.getName();

    // Tables
    static final String TABLE_COMIC = "comic";

    // Columns
    static final String COL_ID = "_id";
    static final String COL_NAME = "name";
    static final String COL_DIRECTORY = "directory";
    static final String COL_PATH = "path";
    static final String COL_CURRENT_PAGE = "current_page";
    static final String COL_NUM_PAGES = "num_pages";
    static final String COL_LAST_READ_DATE = "last_read_date";

    // Database creation SQL statements
    private static final String TABLE_COMIC_CREATE =
            "CREATE TABLE " + TABLE_COMIC + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
                    + COL_NAME + " TEXT NOT NULL" + ","
                    + COL_DIRECTORY + " TEXT NOT NULL" + ","
                    + COL_PATH + " TEXT NOT NULL" + ","
                    + COL_CURRENT_PAGE + " INTEGER NOT NULL" + ","
                    + COL_NUM_PAGES + " INTEGER NOT NULL" + ","
                    + COL_LAST_READ_DATE + " INTEGER NOT NULL" + ");";

    /**
     * Indexes on the two columns that the fetch methods filter by.
     */
    private static final String TABLE_COMIC_PATH_INDEX =
            "CREATE INDEX IF NOT EXISTS " +
                    Comic.PATH_INDEX + " ON " + TABLE_COMIC + " (" + COL_PATH + ");";

    private static final String TABLE_COMIC_DIRECTORY_INDEX =
            "CREATE INDEX IF NOT EXISTS " +
                    Comic.DIRECTORY_INDEX + " ON " + TABLE_COMIC + " (" + COL_DIRECTORY + ");";
    /**
     * Database stuff
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private Context mContext;

    private static final String DATABASE_NAME = "taltavio.db";
    /**
     * Raising this runs onUpgrade, which applies each step from the old version + 1 up to this
     * one; version 4 rewrites stored paths through UpgradeV4.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param context the Context within which to work
     */
    public ComicDAO(Context context) {
        this.mContext = context;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ComicDAO open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        // The first call creates the schema through onCreate or runs onUpgrade; it throws if the
        // database can be neither opened nor created.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Close the database
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Create a new comic using the data provided. If the comic is
     * successfully created return the new rowId for that Comic, otherwise return
     * a -1 to indicate failure.
     *
     * @param comic Comic to create
     * @return rowId or -1 if failed
     */
    public long createComic(Comic comic) {
        ContentValues initialValues;
        long id = -1;
        if (comic != null) {
            initialValues = comic.generateContentValues();
            if (initialValues != null) {
                // insert returns -1 on failure, which is passed through unchanged.
                id = this.mDb.insert(TABLE_COMIC, null, initialValues);
            }
        }
        return id;
    }

    /**
     * Return the comics whose path matches any of the given paths
     *
     * @param filenames paths to match comics against
     * @return List of matching comics, null if none or on error
     */
    public List<Comic> fetchComics(List<String> filenames) {
        // A null or empty list returns null without querying.
        if (filenames != null && filenames.size() > 0) {
            StringBuilder where = new StringBuilder();
            for (int i = 0; i < filenames.size(); i++) {
                // Builds "path LIKE 'a' OR path LIKE 'b' ...", each value quoted by
                // sqlEscapeString so quotes in file names cannot break the statement. % and _
                // inside a name still act as LIKE wildcards.
                if (where.length() != 0) {
                    where.append(" OR ");
                }
                where.append(COL_PATH);
                where.append(" LIKE ");
                where.append(DatabaseUtils.sqlEscapeString(filenames.get(i)));
            }

            Cursor cursor = null;
            try {
                cursor = mDb.query(true, TABLE_COMIC, new String[]{
                                COL_ID,
                                COL_NAME,
                                COL_DIRECTORY,
                                COL_PATH,
                                COL_NUM_PAGES,
                                COL_CURRENT_PAGE,
                                COL_LAST_READ_DATE},
                        where.toString(), null, null, null, null,
                        null);

                // buildComicsFromCursor closes the cursor, so it is closed here only when an
                // exception interrupts that.
                return buildComicsFromCursor(cursor);
            } catch (SQLException e) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Return a Comic that matches the given filename
     *
     * @param filename String filename to match comics against
     * @return Comic that matches filename, null otherwise
     */
    public Comic fetchComic(String filename) {
        Cursor cursor = null;
        List<Comic> comics = null;
        try {
            cursor = mDb.query(true, TABLE_COMIC,
                    new String[]{COL_ID, COL_NAME, COL_DIRECTORY, COL_PATH, COL_NUM_PAGES, COL_CURRENT_PAGE, COL_LAST_READ_DATE},
                    COL_PATH + " = ?", new String[]{filename}, null, null, null, null);
            comics = buildComicsFromCursor(cursor);
            // Several rows may match; the first one returned wins.
            if (comics != null && comics.size() != 0) {
                return comics.get(0);
            }
            return null;
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Return the comics stored in the given directory
     *
     * @param directory directory to match comics against, "/" if empty
     * @return List of matching comics, null if none or on error
     */
    public List<Comic> fetchComicsFromDirectory(String directory) {
        // A null or empty directory is treated as the root "/".
        if (directory == null || directory.length() <= 0) {
            directory = "/";
        }

        Cursor cursor = null;
        List<Comic> comics = null;
        try {
            cursor = mDb.query(true, TABLE_COMIC,
                    new String[]{
                            COL_ID,
                            COL_NAME,
                            COL_DIRECTORY,
                            COL_PATH,
                            COL_NUM_PAGES,
                            COL_CURRENT_PAGE,
                            COL_LAST_READ_DATE},
                    COL_DIRECTORY + " LIKE " + DatabaseUtils.sqlEscapeString(directory),
                    null, null, null, null,
                    null);
            comics = buildComicsFromCursor(cursor);
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        return comics;
    }

    /**
     * Update the comic using the details provided. The comic to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     * based on rowId
     *
     * @param comic Comic to update (rowId should be maintained)
     * @return true if the comic was successfully updated, false otherwise
     */
    public boolean updateComic(Comic comic) {
        boolean updated = false;
        // Id -1 marks a comic that was never inserted, so there is no row to update.
        if (comic != null && comic.getId() != -1) {
            ContentValues args = comic.generateContentValues();
            if (args != null) {
                // True only if at least one row had this id.
                updated = mDb.update(TABLE_COMIC, args, COL_ID + "=" + comic.getId(), null) > 0;
            }
        }
        return updated;
    }

    /**
     * Save/Update the comic using the details provided. The comic's id will be
     * used to check for existence.
     * If the comic is found in the database it will be updated,
     * if not it will be created.
     *
     * @param comic Comic to update
     * @return true if the comic was successfully saved, false otherwise
     */
    public boolean saveOrUpdateComic(Comic comic) {
        boolean saved = false;
        if (comic != null) {
            // Any id of 0 or more is treated as existing; if no such row is present, the update
            // returns false and nothing is inserted.
            if (comic.getId() > -1) {
                saved = updateComic(comic);
            } else {
                long id = createComic(comic);
                if (id > -1) {
                    saved = true;
                }
            }
        }
        return saved;
    }

    /**
     * Delete all tables and then recreate them.
     */
    public void resetDatabase() {
        // DROP TABLE without IF EXISTS throws if the table is missing. onCreate then recreates the
        // table and both indexes.
        mDb.execSQL("DROP TABLE " + TABLE_COMIC + ";");
        mDb.execSQL("DROP INDEX IF EXISTS " + Comic.PATH_INDEX + ";");
        mDbHelper.onCreate(mDb);
    }

    /**
     * Rebuild a list of comic objects form the cursor.
     *
     * @param c Cursor
     * @return List comic objects
     */
    public static List<Comic> buildComicsFromCursor(Cursor c) {
        // Returns null, not an empty list, when there are no rows. A non-null cursor is closed in
        // both branches.
        if (c != null && c.getCount() > 0) {
            List<Comic> comics = new ArrayList<Comic>();
            while (c.moveToNext()) {
                Comic comic = new Comic();
                comic.setId(c.getInt(c.getColumnIndex(COL_ID)));
                comic.setName(c.getString(c.getColumnIndex(COL_NAME)));
                comic.setDirectory(c.getString(c.getColumnIndex(COL_DIRECTORY)));
                comic.setPath(c.getString(c.getColumnIndex(COL_PATH)));
                comic.setNumPages(c.getInt(c.getColumnIndex(COL_NUM_PAGES)));
                comic.setCurrentPage(c.getInt(c.getColumnIndex(COL_CURRENT_PAGE)));
                comic.setLastReadDate(c.getLong(c.getColumnIndex(COL_LAST_READ_DATE)));
                comics.add(comic);
            }

            c.close();
            return comics;
        } else if (c != null) {
            c.close();
        }
        return null;
    }

    /**
     * Opens taltavio.db, creating or upgrading the schema as DATABASE_VERSION requires.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
        }

        @Override
        public void close() {
            super.close();
            // Cleared after closing so the helper does not keep the Context.
            mContext = null;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_COMIC_CREATE);
            db.execSQL(TABLE_COMIC_PATH_INDEX);
            db.execSQL(TABLE_COMIC_DIRECTORY_INDEX);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // All upgrade steps share one transaction, which is committed only if every step
            // reports success.
            db.beginTransaction();
            boolean success = true;
            // Applies each version step in order. For example, 2 to 4 runs steps 3 and 4, and step
            // 3 has no work.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    case 4:
                        // The non-short-circuit & still runs each step after an earlier one has
                        // failed.
                        success = success & UpgradeV4.upgrade(db, mContext);
                        break;
                }
            }
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
    }
}
