/*
 * Reads and writes booleans in the default SharedPreferences.
 */
package prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean flags kept in the default preferences, e.g. "flagLoadFilesChanged".
 */
public class PrefFlags {

    public static boolean getFlag(Context context, String key) {
        // A missing key reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously before returning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}
