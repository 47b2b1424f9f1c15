/*
 * Brings the app's databases up to the versions recorded in the "general_pref" preferences.
 * initDatabases rebuilds any dictionary whose stored version differs from the expected one and
 * seeds a default feed source on first run. If the text or stats version is outdated, it also
 * starts a ProgressTask with this object as callback. doWork holds that migration: it rewrites
 * stats rows and text ids, updates progress for getProgress, then stores the new versions, so
 * steps already recorded are skipped at later starts.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.c.a.dialog.ProgressTask;
import com.c.a.dialog.TaskCallback;
import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceDao;

import java.io.IOException;
import java.util.ArrayList;

public class DatabaseInitializer implements TaskCallback {

    Context context;
    
    /**
     * Percentage written by each migration loop and read through getProgress; initDatabases resets
     * it to 0 before starting the task.
     */
    int progress;
    
    @Override
    public int getProgress(){
        return progress;
    }

    public DatabaseInitializer(Context context) {
        this.context = context;
    }
    
    @Override
    public void doWork(){
        
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // A default of 0 means the version was never stored, so both the stats branch for versions
        // below 2 and the text migration run.
        int statsVersion = pref.getInt("DB_STATS_VERSION", 0);
        int textVersion = pref.getInt("DB_TEXT_VERSION", 0);
        
        TextListDao textListDao = new TextListDao(context);
        DictionaryManager dictMan = new DictionaryManager(context);
        
        // DB UPDATE
        
        StatsDatabase statsDb = new StatsDatabase(context);
        statsDb.beginTransaction();//use to open DB
        statsDb.close();
        
        // Only versions below 2 and exactly 2 are migrated; versions 3 and 4 match neither branch
        // and just receive the new stored version.
        if (statsVersion < 2){
            Log.d("CTR_INIT DB", "StatsDB update from version < 2");
            statsDb.beginTransaction();
            dictMan.open();
            ArrayList<WordStat> allStats = statsDb.queryAllWords();
            int statSize = allStats.size();
            for (int i = 0;  i < statSize; i++){
                // Integer division keeps this below 100; for example, with 200 stats, i = 50 gives
                // 100 * 50 / 200 = 25.
                progress = (100 * i / statSize);
                Cursor c = dictMan.queryWords(allStats.get(i).getSimplified(), DictionaryManager.MODE_SEARCH_EXACT);
                if (c.getCount()>0){
                    c.moveToFirst();
                    // Column 5 is frequency in the column list built by searchWords. A word with
                    // no exact match gets 100, which getFrequencyLabel maps to the Specific label,
                    // since 100 >= 94.
                    statsDb.updateWord((int)allStats.get(i).getStatId(), allStats.get(i).getSimplified(), allStats.get(i).getTraditional(), c.getInt(5));
                }else{
                    statsDb.updateWord((int)allStats.get(i).getStatId(), allStats.get(i).getSimplified(), allStats.get(i).getTraditional(), 100);
                }
                c.close();
            }
            statsDb.close();
            dictMan.close();
        }else if (statsVersion == 2){
            Log.d("CTR_INIT DB", "StatsDB update from version 2");
            statsDb.beginTransaction();
            ArrayList<WordStat> allStats = statsDb.queryAllWords();
            int statSize = allStats.size();
            for (int i = 0;  i < statSize; i++){
                progress = (100 * i / statSize);
                // Rows whose two forms differ are rewritten with traditional and simplified passed
                // in swapped positions; rows with identical forms are left unchanged.
                if (!allStats.get(i).getSimplified().equals(allStats.get(i).getTraditional())){
                    statsDb.updateWord((int)allStats.get(i).getStatId(), allStats.get(i).getTraditional(), allStats.get(i).getSimplified(), allStats.get(i).getFrequency());
                }
            }
            statsDb.close();
        }
        
        // update La liste de textes
        if (textVersion < 5){
            Log.d("CTR_INIT DB", "TextListDB update from version < 5");
            textListDao.beginTransaction();
            
            Cursor c = textListDao.listRecent();
            c.moveToFirst();
            int cc = c.getCount();
            
            // An empty cursor gives cc = 0, so the loop and its division never run.
            for (int i = 0 ; i < cc; i++){
                progress = (100 * i / cc);
                // Each row's integer in column 0 is converted to a string and passed to
                // regeneratePublicId.
                textListDao.regeneratePublicId(String.valueOf(c.getInt(0)));
                c.moveToNext();
            }
            c.close();
            
            textListDao.close();
        }
        
        // These values are written whichever branches ran. They must equal the values
        // initDatabases compares against; otherwise the update task starts again at every launch.
        editor.putInt("DB_STATS_VERSION", 5);
        editor.putInt("DB_TEXT_VERSION", 6);
        editor.commit();

    }
    
    @Override
    public void onFinish(){
        // doNothing
    }
    
    public void initDatabases(){
        Log.d("CTR_INIT DB","Database: Init all");
        
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        
        
        int dbVersion;
        
        // MANDARIN DICTIONARY
        dbVersion = pref.getInt("DB_DICTIONARY_VERSION_MANDARIN", 0);
        // Any other stored value, including the default 0 on first start, rebuilds the Mandarin
        // dictionary through createDictionary.
        if (dbVersion != 10) {
            Log.d("CTR_INIT DB","Mandarin: DictionaryDB version does not match");
            
            try {
                DictionaryManager dictionaryMan = new DictionaryManager(context);
                dictionaryMan.createDictionary(DictionaryManager.TYPE_MANDARIN);
                // Stored only once the dictionary is made, so a failed one is made again at the
                // next start; 10 must match MandarinDatabase.getVersion().
                editor.putInt("DB_DICTIONARY_VERSION_MANDARIN", 10);
            } catch (IOException e) {
                Log.d("CTR_INIT DB",e.toString());
            }
        }   
        
        // Committing after each dictionary keeps the Mandarin version stored even if the Cantonese
        // step fails.
        editor.commit();
        
        // CANTONESE DICTIONARY
        dbVersion = pref.getInt("DB_DICTIONARY_VERSION_CANTONESE", 0);
        
        if (dbVersion != 8) {
            Log.d("CTR_INIT DB","Cantonese: DictionaryDB version does not match");
            
            try {
                DictionaryManager dictionaryMan = new DictionaryManager(context);
                dictionaryMan.createDictionary(DictionaryManager.TYPE_CANTONESE);
                // Stored only once the dictionary is made; 8 must match
                // CantoneseDatabase.getVersion().
                editor.putInt("DB_DICTIONARY_VERSION_CANTONESE", 8);
            } catch (IOException e) {
                Log.d("CTR_INIT DB",e.toString());
            }
        }       
        
        editor.commit();
        
        // TEXT LIBRARY
        TextListDao textListDao = new TextListDao(context);
        textListDao.beginTransaction();//use to open DB
        textListDao.close();
        // Set if either the text or the stats version is outdated, so a single task covers both
        // migrations.
        boolean updateProgress = false;
        
        dbVersion = pref.getInt("DB_TEXT_VERSION", 0);
        if (dbVersion != 6) {
            Log.d("CTR_INIT DB","TextListDB version does not match");
            updateProgress = true;
        }
        
        StatsDatabase statsDb = new StatsDatabase(context);
        statsDb.beginTransaction();//use to open DB
        statsDb.close();
        
        dbVersion = pref.getInt("DB_STATS_VERSION", 0);
        if (dbVersion != 5) {
            Log.d("CTR_INIT DB","StatsDB version does not match");
            updateProgress = true;
        }
        
        FeedSourceDao feedSourceDao = new FeedSourceDao(context);
        
        dbVersion = pref.getInt("DB_FEEDSOURCES_VERSION", 0);
        // Runs only while no feed version is stored; storing 1 afterwards keeps the default feed
        // from being inserted twice.
        if (dbVersion == 0){
            feedSourceDao.beginTransaction();
            feedSourceDao.insert("NYT China","http://cn.nytimes.com/rss.html", 0);
            feedSourceDao.close();
            editor.putInt("DB_FEEDSOURCES_VERSION", 1);
            editor.commit();
        }
        
        
        // The dictionaries above are rebuilt directly in this method, while the text and stats
        // migrations are handed to the task.
        if (updateProgress){
            progress = 0;
            final ProgressTask dbUpdateT = new ProgressTask(context);
            dbUpdateT.setCallback(this);
            dbUpdateT.setTitle(context.getString(R.string.MsgDatabaseUpdate));
            dbUpdateT.setMessage(context.getString(R.string.MsgPleaseWait));
            dbUpdateT.start();
        }

    }   

}
