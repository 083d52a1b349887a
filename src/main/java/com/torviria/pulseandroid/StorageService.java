/*
 * put and get hold the class lock. They use the SharedPreferences file named pulse once SetContext
 * has opened it, and the pending map before that. SetContext opens the file, writes every pending
 * value into it and clears the map. The typed getters check the type of the stored object and fall
 * back to the default when it doesn't match.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings kept in the app's SharedPreferences. The game may set values before it supplies the
 * context; those wait in memory and are written once the context arrives.
 */
public class StorageService
{
    private static SharedPreferences preferences;
    private static final Map<String, Object> pending = new HashMap<>();

    public static synchronized void SetContext(Activity activity)
    {
        preferences = activity.getSharedPreferences("pulse", Context.MODE_PRIVATE);
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        pending.clear();
    }

    public static void setBool(String key, boolean value)
    {
        put(key, value);
    }

    public static void setString(String key, String value)
    {
        put(key, value);
    }

    public static void setInt(String key, int value)
    {
        put(key, value);
    }

    public static boolean getBool(String key, boolean defaultValue)
    {
        Object value = get(key);
        // A key stored with another type gives the default; for example, an int read with getBool
        // returns defaultValue.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String getString(String key)
    {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public static int getInt(String key, int defaultValue)
    {
        Object value = get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    private static synchronized void put(String key, Object value)
    {
        if (preferences == null) {
            pending.put(key, value);
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Strings and null values end up here, and SharedPreferences treats putting a null
            // string as removing the key.
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk later, so a get made right
        // afterwards sees the new value.
        editor.apply();
    }

    private static synchronized Object get(String key)
    {
        return preferences == null ? pending.get(key) : preferences.getAll().get(key);
    }
}
