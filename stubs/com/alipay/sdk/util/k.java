/*
 * Small real replacement for the Alipay SDK's preference helper com.alipay.sdk.util.k (no registry
 * serves the Alipay SDK): reads, writes and removes one string in the app's default preferences.
 * Used by app/paylog/RecordFlusher.java to keep a pay-log record that failed to upload.
 */
package com.alipay.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One string per key in the app's preferences.
 */
public class k {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Reads key, or def when nothing is stored. */
    public static String b(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    /** Stores value under key. */
    public static void a(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /** Removes key. */
    public static void a(Context context, String key) {
        prefs(context).edit().remove(key).commit();
    }
}
