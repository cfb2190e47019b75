/*
 * Wraps one private SharedPreferences file with typed gets and puts for the app's settings.
 */
package com.ixnolor.android.data.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the app, kept in one SharedPreferences file. Every put is written at once.
 */
public class PreferenceStore {

    private static final String PREFERENCES_NAME = "app_preferences";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String get(String key, String def) {
        return preferences.getString(key, def);
    }

    /**
     * A key stored under another type, such as a string, makes getBoolean throw ClassCastException
     * rather than return def.
     */
    public boolean get(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    // Null when the key was never written.
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply updates the in-memory values at once, so a get right after sees the new value, and
        // writes the file in the background.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Removes every key, after which each get returns its default.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
