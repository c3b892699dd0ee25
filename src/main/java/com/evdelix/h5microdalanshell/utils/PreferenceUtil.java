/*
 * Reads and writes booleans in one private preferences file named after the app's package, so
 * every caller using the same key shares one value.
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写
 */
public class PreferenceUtil {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background; a getBoolean right after already sees the new
        // value from memory.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
