/*
 * Stores JSON arrays, sets of longs and timestamps in the app's shared preferences, under keys the
 * caller supplies. Arrays are kept as their JSON text, and every write uses apply, which saves to
 * disk in the background.
 */
package com.brinerex.util;

import com.brinerex.App;

import java.util.Date;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    /**
     * Reads, changes and writes back: an array that is missing or cannot be read starts fresh, and
     * the whole array is saved again after the append.
     */
    public static void appendToJsonArray(String key, JSONObject obj) {
        JSONArray array = loadJsonArray(key);
        if (array == null)
            array = new JSONArray();

        array.put(obj);
        saveJsonArray(key, array);
    }

    public static void saveJsonArray(String key, JSONArray array) {
        // A null or empty array stores null, so a later load returns null rather than an empty
        // array.
        String value = array != null && array.length() > 0 ? array.toString() : null;
        App.getPreferences().edit().putString(key, value).apply();
    }

    /**
     * Returns null for a missing key or for text that is not valid JSON.
     */
    public static JSONArray loadJsonArray(String key) {
        String strValue = App.getPreferences().getString(key, null);
        if (strValue != null) {
            try {
                return new JSONArray(strValue);
            } catch(JSONException e) {}
        }
        return null;
    }

    /**
     * Values are joined with commas in the set's iteration order; a null or empty set stores an
     * empty string.
     */
    public static void saveLongSet(String key, Set<Long> values) {
        StringBuilder builder = new StringBuilder();
        if (values != null)
            for(Long value: values) {
                if(builder.length() > 0)
                    builder.append(",");
                builder.append(value);
            }
        App.getPreferences().edit().putString(key, builder.toString()).apply();
    }

    public static void saveCurrentTime(String key) {
        App.getPreferences().edit().putLong(key, new Date().getTime()).apply();
    }
    
    /**
     * A key that was never saved reads as 0, so it counts as expired for any timeout smaller than
     * the current epoch time. Both values are in milliseconds: a time saved 1000 ms ago with a
     * timeout of 500 gives true.
     */
    public static boolean isTimestampExpired(String key, long timeout) {
        long savedTime = App.getPreferences().getLong(key, 0);
        long now = new Date().getTime();
        return (now - savedTime) > timeout;
    }
}
