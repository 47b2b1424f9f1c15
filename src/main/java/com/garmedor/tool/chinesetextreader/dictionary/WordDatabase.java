package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the dictionary database and facilitates parsing table queries
 */
public abstract class WordDatabase {

    private final Context context;
    private DictionaryOpenHelper openHelper;
    private SQLiteDatabase database;
    
    /**
     * Constructor
     * @param context The context
     */
    public WordDatabase(Context context) {
        this.context = context;
    }
    
    /**
     * Insert word record
     * @param simplified The simplified characters
     * @param traditional The traditional characters
     * @param pronunciation The pronunciation
     * @param formattedPronunciation The formatted pronunciation
     * @param translation The translation
     * @param frequency The frequency of the word
     * @return The unique word id of the inserted record
     */
    public long insertWord(String simplified, String traditional, String pronunciation, String formattedPronunciation, String translation, int frequency) {
        // Requires openWritable first. Returns the new row id, or -1 if the insert fails.
        ContentValues contentValues = new ContentValues();
        contentValues.put("word_smplified", simplified);
        contentValues.put("word_traditional", traditional);
        // Spaces are removed from both pronunciation forms so they match queries that also drop
        // spaces.
        String pinyin = pronunciation.replaceAll(" ", "");
        contentValues.put("pronunciation", pinyin);
        String pinyinAccent = formattedPronunciation.replaceAll(" ", "");
        contentValues.put("pronunciation_FORMATTED", pinyinAccent);
        contentValues.put("translation", translation);
        contentValues.put("frequency", frequency);
        // Tone digits 1 to 6 and spaces are stripped from pronunciation for tone-free search; for
        // example, "ni3 hao3" becomes "nihao".
        pinyinAccent = pronunciation.replaceAll("1", "");
        pinyinAccent = pinyinAccent.replaceAll("2", "");
        pinyinAccent = pinyinAccent.replaceAll("3", "");
        pinyinAccent = pinyinAccent.replaceAll("4", "");
        pinyinAccent = pinyinAccent.replaceAll("5", "");
        pinyinAccent = pinyinAccent.replaceAll("6", "");
        pinyinAccent = pinyinAccent.replaceAll(" ", "");
        contentValues.put("pronunciation_notone", pinyinAccent);
        return database.insert("dictionary", null, contentValues);
    }

    /**
     * Search for words in the database
     * @param query_s The query
     * @param mode The search mode to use
     * @param orderBy The ordering of the results
     * @return The cursor
     */

    public Cursor searchWords(String query_s, int mode, String orderBy) {
        String selection = "";
        String[] selectionArgs = null;
        // Callers rely on this order by index: index 5 is frequency.
        String[] columnList = {"word_id", "word_smplified", "word_traditional", "pronunciation_FORMATTED", "translation", "frequency", "pronunciation"};
        // Every mode uses the lowercased, trimmed query.
        String simplified = query_s.toLowerCase();
        simplified = simplified.trim();
        
        switch(mode){
        case DictionaryManager.MODE_SEARCH_ALL:
            // For example, "go" matches "/go/" or "/to go/" but not "/good/"; queries of four or
            // more characters match any substring.
            if (simplified.length() < 4){// short words only match whole translation entries
                selection = "lower(" + "translation" + ") LIKE ? OR lower(" + "translation" + ") LIKE ?";
                selectionArgs = new String[]{"%/" + simplified + "/%", "%/to " + simplified + "/%"};
            }else{
                selection = "lower(" + "translation" + ") LIKE ?";
                selectionArgs = new String[]{"%" + simplified + "%"};
            }
            break;
        case DictionaryManager.MODE_SEARCH_PRONUN:
            // Pronunciation search
            selection = "pronunciation_notone=? OR " + 
            "pronunciation" + "=?";
            // Spaces are removed to match the stored spaceless forms, so "ni hao" matches "nihao".
            selectionArgs = new String[]{simplified.replaceAll(" ", ""), simplified.replaceAll(" ", "")};
            break;
        case DictionaryManager.MODE_SEARCH_EXACT:
            selection = "word_smplified=? OR " + 
                "word_traditional" + "=? OR " + 
                "pronunciation_notone" + "=? OR " + 
                "pronunciation" + "=?";
            // Unlike pronunciation mode, spaces are kept here, so a spaced query never matches the
            // pronunciation columns.
            selectionArgs = new String[]{simplified, simplified, simplified, simplified};
            break;
        case DictionaryManager.MODE_SEARCH_START:
            selection = "word_smplified LIKE ? OR " + 
            "word_traditional" + " LIKE ?";
            // Wildcards on both sides, so this matches the query anywhere in the word, not only at
            // the start.
            selectionArgs = new String[]{"%" + simplified + "%", "%" + simplified + "%"};
            break;
        // Any other mode leaves the selection empty, which returns every row.
        default:
        }
        
        return database.query("dictionary", columnList, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Opens the database for reading
     */
    public WordDatabase openReadable() {
        Log.d("CTR_DICTIONARY_DB","DB Opened");
        // A new helper is created on each open; name and version come from the subclass.
        openHelper = new DictionaryOpenHelper(context, getDatabaseName(), getVersion());
        database = openHelper.getReadableDatabase();
        return this;
    }
    
    /**
     * Opens the database for writing
     */
    public WordDatabase openWritable() {
        Log.d("CTR_DICTIONARY_DB","DB Opened RW");
        openHelper = new DictionaryOpenHelper(context, getDatabaseName(), getVersion());
        database = openHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the database
     */
    public void close() {
        Log.d("CTR_DICTIONARY_DB","DB Closed");
        // Must follow openReadable or openWritable, since openHelper is null before that.
        openHelper.close();
    }
    
    public boolean isOpen(){
        if (database == null) {
            return false;
        }
        return database.isOpen();
    }

    /**
     * Overrides SQLiteOpenHelper
     */
    private static class DictionaryOpenHelper extends SQLiteOpenHelper {

        DictionaryOpenHelper(Context context, String databaseName, int version) {
            super(context, databaseName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Without fromCsv no table is created here; the file copied by copyDatabaseFiles is
            // expected to contain it.
            if (DictionaryManager.fromCsv){
                database.execSQL(" create table dictionary    ( " +
                        "word_id integer primary key autoincrement, " +
                        "     word_smplified text not null, " +
                        "    word_traditional not null, " +
                        "    pronunciation text not null, " +
                        "    translation text not null, " +
                        "    frequency integer, " +
                        "    pronunciation_FORMATTED text not null, " +
                        "    pronunciation_notone text not null);");
            }
        }

        /**
         * A version change leaves the schema untouched; dictionary rebuilds are driven by the
         * preference versions in DatabaseInitializer.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // No upgrades needed
        }
    }

    /**
     * Returns the name of the database (need to differentiate between types)
     * @return The name of the database
     */
    public abstract String getDatabaseName();

    /**
     * Returns the version of the database
     * @return The database version
     */
    public abstract int getVersion();
}
