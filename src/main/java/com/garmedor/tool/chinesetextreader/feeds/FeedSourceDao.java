/*
 * Stores feed sources (title, url, priority and update time in seconds) in SQLite and acts as one
 * side of DatabaseSync's store interface. The cloud flag picks one of two helpers that create the
 * same table in differently named database files, so a local copy and a cloud copy can be synced.
 * A caller must call open or beginTransaction before any query or write, because both set the
 * database field, and must match each call with close. A counter closes the helper only when the
 * last user closes. Sync copies rows between stores by reading the other store's cursor columns by
 * position.
 */
package com.garmedor.tool.chinesetextreader.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmedor.tool.chinesetextreader.cloudsync.DatabaseSync;

public class FeedSourceDao implements DatabaseSync.SyncStore {
    private static String DB_NAME = "CTR_FEEDSPURCES_DB";
    private static final String DB_TABLE = "feedsources";
    private static final String KEY_PRIORITY = "feedsources_priority";
    private static final String KEY_ROWID = "feedsources_id";
    private static final String KEY_TIMESTAMPUPDATE = "feedsources_timestamp_update";
    private static final String KEY_TITLE = "feedsources_title";
    private static final String KEY_URL = "feedsources_url";
    /**
     * Fixed at construction; it picks the helper and the name that getDatabaseName returns.
     */
    private boolean cloud = false;
    private final Context context;
    private SQLiteDatabase database;
    private SQLiteOpenHelper helper;
    /**
     * Counts open and beginTransaction calls that close has not yet matched; the helper is closed
     * when the count falls back to zero.
     */
    private int openCount = 0;

    /**
     * Creates the table in the file feedsources_cloud at version 1; onUpgrade is empty, so raising
     * the version would leave the table unchanged.
     */
    private static class CloudFeedSourceHelper extends SQLiteOpenHelper {
        CloudFeedSourceHelper(Context context) {
            super(context, "feedsources_cloud", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table feedsources    ( feedsources_id integer primary key autoincrement,      feedsources_title text not null,     feedsources_url text not null,     feedsources_priority integer not null,     feedsources_timestamp_update DATETIME not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Same schema as the cloud helper, in the file feedsources.
     */
    private static class LocalFeedSourceHelper extends SQLiteOpenHelper {
        LocalFeedSourceHelper(Context context) {
            super(context, "feedsources", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table feedsources    ( feedsources_id integer primary key autoincrement,      feedsources_title text not null,     feedsources_url text not null,     feedsources_priority integer not null,     feedsources_timestamp_update DATETIME not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public FeedSourceDao(Context ctx) {
        this.openCount = 0;
        this.cloud = false;
        this.context = ctx;
        createHelper();
    }

    /**
     * With cloud true, every read and write goes to the cloud database file instead of the local
     * one.
     */
    public FeedSourceDao(Context ctx, boolean cloud) {
        this.cloud = cloud;
        this.context = ctx;
        createHelper();
    }

    private void createHelper() {
        if (this.cloud) {
            this.helper = new CloudFeedSourceHelper(this.context);
        } else {
            this.helper = new LocalFeedSourceHelper(this.context);
        }
    }

    /**
     * Stamps the row with the current Unix time in seconds and returns the new row id, or -1 if
     * SQLiteDatabase.insert fails.
     */
    public long insert(String title, String url, int priority) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_PRIORITY, priority);
        initialValues.put(KEY_TIMESTAMPUPDATE, System.currentTimeMillis() / 1000);
        return this.database.insert(DB_TABLE, null, initialValues);
    }

    @Override
    public Cursor queryItem(int id) {
        return queryById(id);
    }

    @Override
    public String getDatabaseName() {
        // Returns the file name of the chosen helper; for the local store this is the same as the
        // table name.
        if (this.cloud) {
            return "feedsources_cloud";
        }
        return DB_TABLE;
    }

    @Override
    public void insertItem(int id, DatabaseSync.SyncStore otherStore) {
        Cursor cursor_insert = otherStore.queryItem(id);
        cursor_insert.moveToFirst();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE, cursor_insert.getString(1));
        cv.put(KEY_URL, cursor_insert.getString(2));
        cv.put(KEY_PRIORITY, cursor_insert.getInt(3));
        cv.put(KEY_TIMESTAMPUPDATE, cursor_insert.getLong(4));
        cursor_insert.close();
        this.database.insert(DB_TABLE, null, cv);
    }

    /**
     * Resets the timestamp to now; returns true only if a row with that id was changed.
     */
    public boolean update(int id, String title, String url, int priority) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_URL, url);
        args.put(KEY_PRIORITY, priority);
        args.put(KEY_TIMESTAMPUPDATE, System.currentTimeMillis() / 1000);
        if (this.database.update(DB_TABLE, args, KEY_ROWID + "=" + id, null) > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Cursor queryAll() {
        // Lists the id, url and update time of every row, sorted by url.
        return this.database.query(DB_TABLE, new String[]{KEY_ROWID, KEY_URL, KEY_TIMESTAMPUPDATE}, null, null, null, null, KEY_URL);
    }

    @Override
    public void removeItem(int id) {
        deleteById(id);
    }

    /**
     * Overwrites the row that has the same url here, the name the sync compares, with the other
     * store's values, including its timestamp.
     */
    @Override
    public void updateItem(int id, DatabaseSync.SyncStore otherStore) {
        Cursor cursor_insert = otherStore.queryItem(id);
        cursor_insert.moveToFirst();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE, cursor_insert.getString(1));
        cv.put(KEY_URL, cursor_insert.getString(2));
        cv.put(KEY_PRIORITY, cursor_insert.getInt(3));
        cv.put(KEY_TIMESTAMPUPDATE, cursor_insert.getLong(4));
        // The match uses the url read from the other store, so every row here with that url is
        // overwritten, and a url that is absent here updates nothing.
        this.database.update(DB_TABLE, cv, KEY_URL + "=?", new String[]{cursor_insert.getString(2)});
        // Closed only after the url for the where clause has been read from the cursor.
        cursor_insert.close();
    }

    /**
     * Opens the database for writing and counts as one open; no SQL transaction is begun, and each
     * call needs a matching close.
     */
    @Override
    public void beginTransaction() {
        this.openCount++;
        this.database = this.helper.getWritableDatabase();
    }

    public boolean deleteById(int rowid) {
        if (this.database.delete(DB_TABLE, KEY_ROWID + "=" + rowid, null) > 0) {
            return true;
        }
        return false;
    }

    public Cursor queryById(int id) {
        // The column order id, title, url, priority, timestamp is what insertItem and updateItem
        // read by position through queryItem.
        return this.database.query(DB_TABLE, new String[]{KEY_ROWID, KEY_TITLE, KEY_URL, KEY_PRIORITY, KEY_TIMESTAMPUPDATE}, KEY_ROWID + "='" + id + "'", null, null, null, KEY_ROWID);
    }

    @Override
    public void open() {
        this.openCount++;
        // Inserts, updates and deletes run on whichever database the most recent open or
        // beginTransaction stored.
        this.database = this.helper.getReadableDatabase();
    }

    @Override
    public void close() {
        // Until every open and beginTransaction has a matching close, close only lowers the count.
        this.openCount--;
        if (this.openCount == 0) {
            this.helper.close();
        }
    }

    public Cursor queryAllSources() {
        // Returns full rows sorted by id, in the same column order as queryById.
        return this.database.query(DB_TABLE, new String[]{KEY_ROWID, KEY_TITLE, KEY_URL, KEY_PRIORITY, KEY_TIMESTAMPUPDATE}, null, null, null, null, KEY_ROWID);
    }
}
