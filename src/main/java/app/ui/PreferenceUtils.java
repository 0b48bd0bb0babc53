/*
 * Reads and writes single boolean and string entries in a named preferences file, fetching the
 * file again on every call so callers keep no state between calls.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the private SharedPreferences file that prefName names, with key as the
 * entry.
 */
public class PreferenceUtils {

    /**
     * Every helper gets its file through here, and MODE_PRIVATE keeps that file to this app.
     */
    private static SharedPreferences prefs(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when no value is stored.
     */
    public static boolean getBoolean(Context context, String prefName, String key) {
        return prefs(context, prefName).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String prefName, String key, boolean value) {
        // commit() writes before it returns, so a read straight after this sees the new value; its
        // boolean result is ignored.
        prefs(context, prefName).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns null when no value is stored.
     */
    public static String getString(Context context, String prefName, String key) {
        return prefs(context, prefName).getString(key, null);
    }

    public static void putString(Context context, String prefName, String key, String value) {
        prefs(context, prefName).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String prefName, String key) {
        // Removing a key that is absent changes nothing, and getString then returns null for it.
        prefs(context, prefName).edit().remove(key).commit();
    }
}
