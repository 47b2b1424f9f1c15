package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garmedor.tool.chinesetextreader.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Provides access to a database of words. Each word has a id, a translation
 * and pronunciation.
 */

public class DictionaryManager{
    /**
     * When true, dictionaries are built from the bundled CSV files and onCreate creates the table.
     * When false, prebuilt database files are copied and onCreate creates nothing.
     */
    public static boolean fromCsv;// Set this if the database has to be recreated
    
    public static final int TYPE_MANDARIN = 0;
    public static final int TYPE_CANTONESE = 1;
    
    public static final int MODE_SEARCH_ALL = 0;
    public static final int MODE_SEARCH_PRONUN = 1;
    public static final int MODE_SEARCH_EXACT = 3;
    public static final int MODE_SEARCH_START = 5;

    private final Context context;
    private WordDatabase database;
    private int openCount;

    /**
     * Lower values mean more common words: 59 is essential, 60 to 79 frequent, 80 to 93 medium,
     * and 94 and above specific.
     */
    public static String getFrequencyLabel(int freq, Context context){
        String label = "";
        if (freq < 60){
            label = context.getString(R.string.FrequencyEssential);
        }else if (freq < 80){
            label = context.getString(R.string.FrequencyFrequent);
        }else if (freq < 94){
            label = context.getString(R.string.FrequencyMedium);
        }else{
            label = context.getString(R.string.FrequencySpecific);
        }
        return label;
    }

    /**
     * Constructor
     * @param context The Context within which to work
     */
    public DictionaryManager(Context context) {
        this.context = context;
        int language = AppPreferences.getLanguage(this.context);
        // Language 0 selects Mandarin; any other value selects Cantonese.
        setDatabaseType(language);
    }


    /**
     * General function to search for words
     * @param query The query
     * @param mode The search mode to use
     * @return The cursor
     */
    public Cursor queryWords(String query, int mode) {
        return database.searchWords(query, mode, null);
    }
    /**
     * General function to search for words, with result ordering
     * @param query The query
     * @param mode The search mode to use
     * @param orderBy The ordering of the results
     * @return The cursor
     */
    public Cursor queryWordsOrdered(String query, int mode, String orderBy) {
        return database.searchWords(query, mode, orderBy);
    }

    /**
     * Open the database
     * @return this
     */
    public DictionaryManager open() {
        // Reference count: only the first open opens the database, and only the matching last
        // close closes it, so calls must be paired.
        if (openCount < 1) database.openReadable();
        openCount++;
        return this;
    }

    /**
     * Set the database type
     * @param type The database type
     */
    public void setDatabaseType(int type) {
        database = (type == TYPE_MANDARIN) ? new MandarinDatabase(context) : new CantoneseDatabase(context);
    }

    public void loadDictionaryFile(final WordDatabase database, String fileName) {
        database.openWritable();
        InputStream inputData = null;
        try {
            inputData = context.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int linesRead = 0;
        BufferedReader readbuffer = new BufferedReader(new InputStreamReader(inputData));
        String line;
        try {
            while ((line = readbuffer.readLine()) != null){

                String[] token = line.split("@");
                // Needs at least six '@'-separated fields, the sixth an integer frequency, and
                // extra fields are ignored. split drops trailing empty fields, so a line ending in
                // empty fields can fall short and be skipped.
                if (token.length > 5) {
                    String traditional = token[0];
                    String simplified = token[1];
                    String pronunciation = token[2];
                    String formattedPronunciation = token[3];
                    String translation = token[4];
                    // A non-numeric sixth field throws NumberFormatException, which the
                    // IOException handler below does not catch.
                    int frequency = Integer.parseInt(token[5]);
                    if (database.insertWord(simplified, traditional, pronunciation, formattedPronunciation, translation, frequency) <= 0L) {
                        Log.d("CTR_DICTIONARY_DB", "Add word failed: " + simplified);
                    }
                    ++linesRead;
                    // Logged every 10000 accepted lines.
                    if ((linesRead % 10000) == 0){
                        Log.d("CTR_DICTIONARY_DB", "Progress Dictionary: " + linesRead);
                    }
                }else{
                    // linesRead counts only accepted lines, so this number is not the file line
                    // number.
                    Log.e("CTR_DICTIONARY_DB", "Add word failed: line " + linesRead);
                }
            }
        } catch (IOException e) {
            // reading stops at the first error
        } finally {
            try {
                inputData.close();
            } catch (IOException e) {
                // ignored
            }
        }
        
        Log.d("CTR_DICTIONARY_DB", "END OF GENERATION: " + linesRead + " words");
        Log.d("CTR_DICTIONARY_DB", "END OF GENERATION: Frequencies not found for: " + "");

        database.close();
    }

    /**
     * Closes the database
     */
    public void close() {
        openCount--;
        if (openCount < 1) database.close();
    }

    /*
     * ### DICTIONARY CREATION METHODS
     */

    /**
     * Copy the files of the database
     * @param databaseName The name of the database
     * @param files The number of files to copy
     * @throws IOException
     */
    public void copyDatabaseFiles(String databaseName, int files) throws IOException {
        //delete the database if it already exists
        context.deleteDatabase(databaseName);

        //create the app's database folder if it does not exists
        File dir = context.getDatabasePath(databaseName).getParentFile();
        if(!dir.exists()) dir.mkdirs();

        //create output stream to the app's database
        OutputStream localDatabase = 
            new FileOutputStream(context.getDatabasePath(databaseName));

        //write files to the database
        byte[] buffer = new byte[1024];
        int length;
        DecimalFormat prep = new DecimalFormat("000");
        // Parts are appended in ascending order; files = 13 gives db_dictionary/<name>.001 through
        // .013.
        for (int i=0; i<files; i++) {
            //create input stream to asset database file
            InputStream asset = context.getResources().getAssets().open("db_dictionary/"+databaseName+"."+prep.format(i+1));
            while ((length = asset.read(buffer)) > 0) {
                localDatabase.write(buffer, 0, length);
                localDatabase.flush();
            }
            asset.close();
        }

        //close the files
        localDatabase.flush();
        localDatabase.close();
    }

    /**
     * Create dictionary database
     * @param type The database type
     * @throws IOException
     */
    public void createDictionary(int type) throws IOException {
        context.deleteDatabase("dictionary");
        if (fromCsv){
            Log.d("CTR_DICTIONARY_DB","Generation");
            final WordDatabase database;
            final String databaseFile;
            if (type == TYPE_MANDARIN) {
                database = new MandarinDatabase(context);
                databaseFile = "CC-CEDICT-FINAL.csv";
            } else {
                database = new CantoneseDatabase(context);
                databaseFile = "CC-CEDICT_CANT-FINAL.csv";
            }

            // loadDictionaryFile opens the database writable and closes it itself.
            loadDictionaryFile(database, databaseFile);
        }else{
            Log.d("CTR_DICTIONARY_DB","Copy database files");
            // The names must match getDatabaseName() so the helper later opens the copied file.
            // Both dictionaries ship as 13 parts.
            if (type == TYPE_MANDARIN) copyDatabaseFiles("dictionary_mandarin", 13);
            else copyDatabaseFiles("dictionary_cantonese", 13);   
            Log.d("CTR_DICTIONARY_DB","Dictionary Database created");
        }
    }

    public boolean isOpen(){
        if (database == null) {
            return false;
        }
        return this.database.isOpen();
    }

}
