/*
 * Reads and writes typed values in one private SharedPreferences file named "settings", opened
 * again on each call. Saves use commit, which writes synchronously before returning, so the next
 * get sees the saved value. Each getter returns the default it is given when the key is absent.
 * Reading a key as a different type than it was saved as throws ClassCastException.
 */
package com.selbeto.randtone.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsUtils
{
    public static void saveInt(Context context, String key, int value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveString(Context context, String key, String value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveBoolean(Context context, String key, boolean value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public static int getInt(Context context, String key, int defaultValue)
    {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }
}
