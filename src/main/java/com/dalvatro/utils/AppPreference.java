package com.dalvatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide key/value settings kept in the SharedPreferences file "app_preference".
 * init(Context) must run once (the Application does it) before any other call.
 */
public class AppPreference {

    private static final String PREF_NAME = "app_preference";

    private static SharedPreferences sPreferences;

    /**
     * Opens the preference file with the application context. Calling it again re-opens it.
     */
    public static void init(Context context) {
        sPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return sPreferences;
    }

    /**
     * Returns "" when the key is unset.
     */
    public static String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setStringValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setLongValue(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Returns null when the key is unset (or unreadable), else a new mutable list in the saved
     * order. The list is stored as a JSON array string.
     */
    public static List<String> getStringList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Saves the list in its order.
     */
    public static void setStringList(String key, List<String> list) {
        JSONArray array = new JSONArray();
        for (String item : list) {
            array.put(item);
        }
        prefs().edit().putString(key, array.toString()).apply();
    }
}
