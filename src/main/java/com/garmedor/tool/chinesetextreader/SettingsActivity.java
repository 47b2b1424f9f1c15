package com.garmedor.tool.chinesetextreader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garmedor.tool.chinesetextreader.helper.ReminderScheduler;

/**
 * The settings that AppPreferences reads, stored as strings in the "general_pref" file. A changed
 * reminder frequency sets the reminder again.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("general_pref");
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("PrefNotificationFrequency".equals(key)) {
            ReminderScheduler.cancelReminder(this);
            ReminderScheduler.scheduleReminder(this);
        }
    }
}
