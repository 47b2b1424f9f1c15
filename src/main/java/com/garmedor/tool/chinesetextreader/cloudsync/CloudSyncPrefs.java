package com.garmedor.tool.chinesetextreader.cloudsync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "general_pref" file. An empty account string means no account is
 * stored.
 */
public class CloudSyncPrefs {
    public static String getAccount(Context activity) {
        return activity.
                getSharedPreferences("general_pref",Context.MODE_PRIVATE).
                getString("CloudSyncAccount","");
    }

    public static void setAccount(Context activity,String account) {
        SharedPreferences.Editor ed = activity.
                getSharedPreferences("general_pref",Context.MODE_PRIVATE).edit();
        ed.putString("CloudSyncAccount", account);
        ed.apply();
    }

    public static void setLastSync(Context activity,String databaseName,long time) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "general_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The key is per database, so each database keeps its own last-sync time.
        ed.putLong("CloudSyncLastSync_"+databaseName, time);
        ed.apply();
    }

    public static long getLastSync(Context activity,String databaseName) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "general_pref", Context.MODE_PRIVATE);
        // A result of 0 means this database has never synced, so any cloud file with a positive
        // time counts as newer.
        return prefs.getLong("CloudSyncLastSync_"+databaseName, 0);
    }
}
