package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garmedor.tool.chinesetextreader.cloudsync.DatabaseSync;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Data access object for the list of texts.
 */
public class TextListDao implements DatabaseSync.SyncStore {
    /**
     * Every query and update goes through the database field, so open() or beginTransaction() must
     * run first; until then the field is null.
     */
    private final Context context;
    private SQLiteDatabase database;
    private SQLiteOpenHelper dbHelper;
    /**
     * Counts open() and beginTransaction() calls not yet matched by close(). The second
     * constructor leaves it at its default of 0.
     */
    private int openCount;
    private boolean cloudMode = false;

    private static String logTag = "CTR_TEXTLIST_DB";

    /**
     * Constructor. Local mode.
     * @param context The context.
     */
    public TextListDao(Context context) {
        openCount = 0;
        cloudMode = false;
        this.context = context;
        createOpenHelper();
    }

    /**
     * Constructor.
     * @param context The context.
     * @param cloud If the database is local or cloud (for web sync).
     */
    public TextListDao (Context context, boolean cloud) {
        this.cloudMode = cloud;
        this.context = context;
        createOpenHelper();
    }


    /**
     * Updates the modification timestamp of the record.
     */
    private void updateTimestamp(String textId) {
        // Stores seconds, not milliseconds: 12345 ms since the epoch becomes 12 after integer
        // division.
        ContentValues cv;
        Long ts;

        cv = new ContentValues();
        ts = System.currentTimeMillis()/1000;
        cv.put("text_timestamp_update", ts);
        database.update("textlist", cv, "text_id=?", new String[] {textId});
    }

    /**
     * Choose which database to open: local or cloud.
     */
    private void createOpenHelper() {
        // The two modes use separate database files, "textlist" and "textlist_cloud", with the
        // same table. getDatabaseName returns the same names.
        if (cloudMode) {
            dbHelper = new CloudOpenHelper(context);
        } else {
            dbHelper = new LocalOpenHelper(context);
        }
    }


    /**
     * Generates a public id. This is a small public id to identify the text. It should
     * be difficult to guess.
     * @return An ID.
     */
    private String generatePublicId() {
        String id;
        // 36 symbols over 20 positions give 36^20, about 1.3e31, possible ids.
        final char[] dictionary = "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray();
        StringBuilder result;
        Random rand;

        result = new StringBuilder();
        // SecureRandom rather than Random, so an id cannot be predicted from earlier ones.
        rand = new SecureRandom();
        for (int x=0; x<20; x++) {
            char c = dictionary[rand.nextInt(dictionary.length)];

            result.append(c);
        }
        id = result.toString();

        return id;
    }

    /**
     * Insert a text.
     * @param title The title of the text.
     * @param text The text.
     * @param htmlText The HTML without pinyin.
     * @param htmlToneText The HTML with pinyin.
     * @return The text id.
     */
    public long insertText(String title, String text, String htmlText, String htmlToneText) {
        // Title, plain text, both HTML columns and the vocabulary are not null in the schema.
        // Passing null for any of them makes the insert fail and return -1.
        ContentValues initialValues = new ContentValues();

        initialValues.put("text_title",title);
        initialValues.put("text_plain",text);
        initialValues.put("text_html",htmlText);
        initialValues.put("text_html_with_tone",htmlToneText);
        initialValues.put("text_html_version",6);
        initialValues.put("text_hit_list","");
        // Strings go into integer columns. SQLite column affinity stores them as the integer 0.
        initialValues.put("text_tone_last_computed","0");
        initialValues.put("text_tone_completed","0");
        initialValues.put("text_finished","0");
        initialValues.put("text_vocabulary","");
        initialValues.put("text_timestamp_update", System.currentTimeMillis()/1000);
        initialValues.put("text_id_public", generatePublicId());

        // Returns the new autoincrement text_id, or -1 on failure.
        return database.insert("textlist", null, initialValues);
    }

    /**
     * Deletes a text.
     * @param idText  Text Id.
     * @return True if a row was deleted.
     */
    public boolean deleteText(String idText) {
        return database.delete("textlist", "text_id=?", new String[] {idText}) > 0;
    }

    /**
      * Reset the content of a list entry without changing the text id.
      * @param idText The text id.
      * @param title The new title.
      * @param plain The new plain text.
      * @return True if the operation was successful.
      */
     public boolean resetText(String idText, String title, String plain) {
        Log.d(logTag, "Update #" + idText + ": " + title + " - " + context.toString());

        // Only derived fields are cleared. text_id, text_id_public, text_finished, text_vocabulary
        // and text_tone_completed keep their values, so callers reset those separately.
        ContentValues args = new ContentValues();

        args.put("text_title", title);
        args.put("text_plain", plain);
        args.put("text_html", "");
        args.put("text_html_with_tone","");
        args.put("text_html_version",6);
        args.put("text_hit_list","");
        args.put("text_tone_last_computed",0);
        args.put("text_html_last_computed",0);
        args.put("text_timestamp_update", System.currentTimeMillis()/1000);

        return database.update("textlist", args, "text_id=?", new String[] {idText}) > 0;
    }

    /**
     * Sets an integer value field of a text.
     * @param idText Text id.
     * @param field Field name.
     * @param value Value.
     * @return True if the operation was successful.
     */
    public boolean updateIntField(String idText, String field, int value) {
        Log.d(logTag, "Update #" + idText + ": " + field  + " - " + value + " - " + context.toString());
        ContentValues args = new ContentValues();

        // The field name is used as a column name, not a bound value, so it must be an existing
        // textlist column.
        args.put(field, value);
        args.put("text_timestamp_update", System.currentTimeMillis()/1000);
        // Zero rows when idText matches no row, which the caller sees as false.
        int res = database.update("textlist", args, "text_id=?", new String[] {idText});

        updateTimestamp(idText);
        return res > 0;
    }

    /**
     * Sets the content of a String field.
     * @param idText The text id.
     * @param field The field name.
     * @param value The new value.
     * @return True if the operation was successful.
     */
    public boolean updateStringField(String idText, String field, String value) {
        Log.d(logTag, "Update #" + idText + ": " + field + " - " + context.toString());

        ContentValues args = new ContentValues();

        args.put(field, value);
        args.put("text_timestamp_update", System.currentTimeMillis()/1000);
        int res = database.update("textlist", args, "text_id=?", new String[] {idText});
        updateTimestamp(idText);

        return res > 0;
    }

    /**
     * Retrieves all the entries (ID, public ID, timestamp)
     * @return The cursor to all the texts.
     */
    @Override
    public Cursor queryAll() {
        // Column order is 0 id, 1 public id, 2 timestamp. Rows come sorted by public id.
        return database.query("textlist",
                new String[] {"text_id", "text_id_public", "text_timestamp_update"},
                null, null, null, null, "text_id_public");
    }

    /**
     * Reads all the fields of a text.
     * @param idText Text id.
     * @return The cursor to the text.
     */
    public Cursor getText(String idText) {
        String where = "text_id=?";

        // Callers read this cursor by position (title 1, plain 2, up to timestamp 12), so adding
        // or reordering columns shifts their indexes.
        return database.query("textlist",
            new String[] {
                "text_id",
                "text_title",
                "text_plain",
                "text_html",
                "text_html_with_tone",
                "text_html_version",
                "text_hit_list",
                "text_html_last_computed",
                "text_tone_last_computed",
                "text_finished",
                "text_vocabulary",
                "text_id_public",
                "text_timestamp_update"},
            where, new String[] {idText}, null, null, "text_id");
    }

    /**
     * Reads one field of the list entry specified by idText.
     * @param idText Text id.
     * @param field Field name.
     * @return The value of the field.
     */
    public String queryField(String idText, String field) {
        String where = "text_id=?";

        Cursor cr = database.query("textlist", new String[] { field },
                where, new String[] {idText}, null, null, "text_id");

        // The row must exist. With no match, moveToFirst returns false and getString(0) throws.
        cr.moveToFirst();
        String value = cr.getString(0);
        cr.close();
        return value;
    }

    /**
     * Opens the database for writing. It should be closed by close().
     */
    @Override
    public void beginTransaction() {
        // No SQLite transaction is begun, so each later update commits on its own. Only the count
        // and the writable handle change.
        openCount++;
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Creates a new public id for the text. This is a small public identifier that
     * can be used to access the content of a text.
     * @param textId  Text id.
     */
    public void regeneratePublicId(String textId) {
        ContentValues cv = new ContentValues();

        cv.put("text_id_public", generatePublicId());
        database.update("textlist", cv, "text_id=?", new String[] {textId});
    }

    /**
     * Opens the database for reading. It should be closed by close().
     */
    @Override
    public void open() {
        openCount++;
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the database once it is no longer open elsewhere.
     */
    @Override
    public void close() {
        // Each open() or beginTransaction() needs exactly one close(). The helper closes only when
        // the count returns to zero, so nested pairs keep the connection open for the outer
        // caller.
        openCount--;
        if (openCount == 0) {
            dbHelper.close();
        }
    }

    /**
     * Deletes a all texts from the list.
     * @return True if any row was deleted.
     */
    public boolean deleteAll() {
        // A null where clause deletes every row.
        return database.delete("textlist", null, null) > 0;
    }

    /**
     * Lists all the texts.
     * @return Cursor with all the texts.
     */
    public Cursor listRecent() {
        // Newest first, since autoincrement ids only grow.
        return database.query("textlist",
                    new String[] {"text_id", "text_title", "text_tone_completed", "text_id_public"},
                    null, null, null, null, "text_id DESC");
    }

    private static class LocalOpenHelper extends SQLiteOpenHelper {
        LocalOpenHelper(Context context) {
            // Version 6 must match the highest onUpgrade step. Raising it without a new step runs
            // onUpgrade with nothing to do.
            super(context, "textlist", null, 6);
        }

        /**
         * Only gets executed for the first time.
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the full version-6 schema directly, so onUpgrade runs only for files made by
            // an older version.
            String sql =
                "create table textlist " +
                "   ( text_id integer primary key autoincrement, " +
                "     text_title text not null, " +
                "    text_plain text not null, " +
                "    text_html text not null, " +
                "    text_html_with_tone text not null, " +
                "    text_html_version text not null, " +
                "    text_hit_list text, " +
                "    text_tone_last_computed integer, " +
                "    text_tone_completed integer, " +
                "    text_finished integer, " +
                "    text_vocabulary text not null, " +
                "    text_id_public text, " +
                "    text_timestamp_update DATETIME, " +
                "    text_html_last_computed integer);";

            db.execSQL(sql);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative: a version-1 file runs every block in order, while a
            // version-4 file runs only the last. Version 5 has no step.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_hit_list text;");
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_tone_last_computed integer;");
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_tone_completed integer;");
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_finished integer;");
                // Added columns start as NULL in existing rows, so they are filled with empty or
                // zero values.
                db.execSQL("UPDATE textlist SET text_hit_list='';");
                db.execSQL("UPDATE textlist SET text_tone_last_computed=0;");
                db.execSQL("UPDATE textlist SET text_tone_completed=0;");
                db.execSQL("UPDATE textlist SET text_tone_completed=1 WHERE text_html_with_tone!='';");
                db.execSQL("UPDATE textlist SET text_finished=0;");
            }

            if (oldVersion < 3) {
                // SQLite cannot add a NOT NULL column without a default, so upgraded tables lack
                // the not-null rule that onCreate declares. The UPDATE keeps old rows non-null.
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_vocabulary text;");
                db.execSQL("UPDATE textlist SET text_vocabulary='';");
            }

            if (oldVersion < 4) {
                // Existing rows keep a NULL public id and timestamp until something writes them.
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_id_public text;");
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_timestamp_update DATETIME;");
            }

            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_html_last_computed integer;");
            }
        }
    }

    private static class CloudOpenHelper extends SQLiteOpenHelper {
        CloudOpenHelper(Context context) {
            // Same schema in a separate file. Its upgrade applies only the version-6 column.
            super(context, "textlist_cloud", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql =
                "create table textlist " +
                "   ( text_id integer primary key autoincrement, " +
                "     text_title text not null, " +
                "    text_plain text not null, " +
                "    text_html text not null, " +
                "    text_html_with_tone text not null, " +
                "    text_html_version text not null, " +
                "    text_hit_list text, " +
                "    text_tone_last_computed integer, " +
                "    text_tone_completed integer, " +
                "    text_finished integer, " +
                "    text_vocabulary text not null, " +
                "    text_id_public text, " +
                "    text_timestamp_update DATETIME, " +
                "    text_html_last_computed integer);";

            db.execSQL(sql);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE textlist ADD COLUMN  text_html_last_computed integer;");
            }
        }
    }


    /**
     * Retrieves an item.
     */
    @Override
    public Cursor queryItem(int id) {
        return getText(String.valueOf(id));
    }

    @Override
    public String getDatabaseName() {
        // The returned name equals the database file the helper opens for this mode.
        if (cloudMode) {
            return "textlist_cloud";
        } else {
            return "textlist";
        }
    }

    /**
     * Inserts the item into the table. Mostly used for synchronization.
     */
    @Override
    public void insertItem(int id, DatabaseSync.SyncStore origin) {
        ContentValues cv;
        Cursor item;

        // origin must return a cursor shaped like getText, since columns are read by position.
        item = origin.queryItem(id);
        item.moveToFirst();

        cv = new ContentValues();

        // text_id is not copied, so the row gets a fresh autoincrement id in this store.
        cv.put("text_title", item.getString(1));
        cv.put("text_plain", item.getString(2));
        cv.put("text_html", item.getString(3));
        cv.put("text_html_with_tone", item.getString(4));
        cv.put("text_html_version", item.getInt(5));
        cv.put("text_hit_list", item.getString(6));
        cv.put("text_html_last_computed", item.getInt(7));
        cv.put("text_tone_last_computed", item.getInt(8));
        cv.put("text_finished", item.getInt(9));
        cv.put("text_vocabulary", item.getString(10));
        cv.put("text_id_public", item.getString(11));
        // Keeps the origin's timestamp rather than the current time.
        cv.put("text_timestamp_update", item.getLong(12));
        item.close();
        database.insert("textlist", null, cv);
    }

    /**
     * Updates an item from another database.
     */
    @Override
    public void updateItem(int id, DatabaseSync.SyncStore origin) {
        ContentValues cv;
        Cursor item;

        item = origin.queryItem(id);
        item.moveToFirst();

        cv = new ContentValues();

        cv.put("text_title", item.getString(1));
        cv.put("text_plain", item.getString(2));
        cv.put("text_html", item.getString(3));
        cv.put("text_html_with_tone", item.getString(4));
        cv.put("text_html_version", item.getInt(5));
        cv.put("text_hit_list", item.getString(6));
        cv.put("text_html_last_computed", item.getInt(7));
        cv.put("text_tone_last_computed", item.getInt(8));
        cv.put("text_finished", item.getInt(9));
        cv.put("text_vocabulary", item.getString(10));
        cv.put("text_id_public", item.getString(11));
        cv.put("text_timestamp_update", item.getLong(12));
        // The row is matched by its public id, the name the sync compares, since the numeric ids
        // of two stores differ.
        database.update("textlist", cv, "text_id_public=?", new String[] {item.getString(11)});
        item.close();
    }

    /**
     * Removes an item.
     */
    @Override
    public void removeItem(int id) {
        deleteText(String.valueOf(id));
     }
}
