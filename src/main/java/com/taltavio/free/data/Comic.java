/*
 * Holds one comic's row data together with the table, column and index names it is stored under.
 * Values are set through setters and turned by generateContentValues into ContentValues for an
 * insert or update; the _id column is never put, so the row id stays apart from the written
 * columns. toString joins every field into one line.
 */
package com.taltavio.free.data;

import android.content.ContentValues;

public class Comic {
    /*
     * ---------------
     * Database stuff
     * ---------------
     */
    
    // The table name
    public static final String TABLE = "comic";
    
    // Column names
    public static final String ID_COLUMN = "_id";
    /**
     * These are the keys generateContentValues writes; ID_COLUMN is not among them.
     */
    public static final String NAME_COLUMN = "name";
    public static final String DIRECTORY_COLUMN = "directory";
    public static final String PATH_COLUMN = "path";
    public static final String NUM_PAGES_COLUMN = "num_pages";
    public static final String CURRENT_PAGE_COLUMN = "current_page";
    public static final String LAST_READ_DATE_COLUMN = "last_read_date";
    
    // Index names
    public static final String PATH_INDEX = "comic_path_index";
    /**
     * Only the names are held here; nothing in this class creates the indexes.
     */
    public static final String DIRECTORY_INDEX = "comic_directory_index";
    
    
    /*
     * -----------------------------
     * Instance variables and stuff
     * -----------------------------
     */
    
    private final String TAG = Comic.class.getName();
    
    /**
     * Defaults: id, numPages and lastReadDate start at -1 and currentPage at 0, and a Comic whose
     * setters are never called keeps them.
     */
    private long id = -1;
    private String name = null;
    private String directory = null;
    private String path = null;
    private long currentPage = 0;
    private long numPages = -1;
    private long lastReadDate = -1;
    
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public long getNumPages() {
        return numPages;
    }

    public void setNumPages(long numPages) {
        this.numPages = numPages;
    }

    public long getLastReadDate() {
        return lastReadDate;
    }

    public void setLastReadDate(long lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Generates the content values for use in insert or update. 
     * ID is skipped.
     * 
     * @return ContentValues, or null if name, directory or path is missing.
     */
    public ContentValues generateContentValues() {
        ContentValues cv = new ContentValues();
        
        // An empty string counts as missing, just like null: a name of "" makes the whole result
        // null rather than a partial set of columns.
        if (name != null && name.length() > 0
                && directory != null && directory.length() > 0
                && path != null && path.length() > 0) {
            
            cv.put(NAME_COLUMN, name);
            cv.put(DIRECTORY_COLUMN, directory);
            cv.put(PATH_COLUMN, path);
            // The numeric fields are put without checks, so default -1 values are written as they
            // stand.
            cv.put(NUM_PAGES_COLUMN, numPages);
            cv.put(CURRENT_PAGE_COLUMN, currentPage);
            cv.put(LAST_READ_DATE_COLUMN, lastReadDate);
            
        } else {
            // A null return means one of the three required text columns was absent or empty.
            cv = null;
        }
        
        return cv;
    }
    
    /**
     * Generates string from contained values.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // StringBuilder appends null strings as the text "null", so unset fields still print.
        sb.append("ID:").append(id).append(" Name:").append(name).append(" Path:").append(path);
        sb.append(" Directory:").append(directory);
        sb.append(" Current Page:").append(currentPage).append(" Total Pages:").append(numPages);
        sb.append(" Last Read Date:").append(lastReadDate);
        
        return sb.toString();
    }
}
