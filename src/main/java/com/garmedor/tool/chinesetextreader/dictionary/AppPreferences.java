/*
 * Reads user settings from the private "general_pref" preferences file. Each getter looks up one
 * key, logs its raw value and returns it. All values are stored as strings; every getter except
 * getDisplayTonesAuto parses its value with Integer.parseInt.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreferences {

	public static int getCharDisplayMode(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        String value = pref.getString("PrefCharDisplayMode", "0");
        Log.d("CTR_APP_PREFERENCES","PrefCharDisplayMode = "+value);
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException;
		// with no stored value the default "0" gives 0.
		return Integer.parseInt(value);
	}
	
	/**
	 * DictionaryManager passes this value to setDatabaseType: 0 selects the Mandarin dictionary
	 * and any other value selects the Cantonese one.
	 */
	public static int getLanguage(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        String value = pref.getString("PrefLanguage", "0");
        Log.d("CTR_APP_PREFERENCES","PrefLanguage = "+value);
		return Integer.parseInt(value);
	}
	
	public static int getFontSize(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        String value = pref.getString("PrefFontSize", "0");
        Log.d("CTR_APP_PREFERENCES","PrefFontSize = "+value);
		return Integer.parseInt(value);
	}
	
	public static String getDisplayTonesAuto(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        String value = pref.getString("PrefDisplayTonesAuto", "N");
        Log.d("CTR_APP_PREFERENCES","PrefDisplayTonesAuto = "+value);
		// Returned unparsed; the default is "N" when nothing is stored.
		return value;
	}
	public static int getWotdFilterRatingMin(Context context) {
	    SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
	    String value = pref.getString("PrefWOTDFilterRatingMin", "0");
	    Log.d("CTR_APP_PREFERENCES","PrefWOTDFilterRatingMin = "+value);
	    return Integer.parseInt(value);
	}
	public static int getWotdFilterRatingMax(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        // The default is "5", so with neither bound stored the rating range is 0 to 5.
        String value = pref.getString("PrefWOTDFilterRatingMax", "5");
        Log.d("CTR_APP_PREFERENCES","PrefWOTDFilterRatingMax = "+value);
	    return Integer.parseInt(value);
    }

	public static int getNotificationFrequency(Context context) {
        SharedPreferences pref  = context.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
        String value = pref.getString("PrefNotificationFrequency", "0");
        Log.d("CTR_APP_PREFERENCES","PrefNotificationFrequency = "+value);
	    return Integer.parseInt(value);
	}
}
