package com.selbeto.randtone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All keys share one private "settings" file, so names must not collide. Reading a key stored
 * under a different type throws ClassCastException.
 */
public class SettingsUtils
{
    public static void saveInt(Context paramContext, String paramString, int paramInt)
    {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        localEditor.putInt(paramString, paramInt);
        // commit writes synchronously and blocks the calling thread. Its success result is
        // ignored.
        localEditor.commit();
    }

    public static void saveString(Context paramContext, String paramString1, String paramString2)
    {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        localEditor.putString(paramString1, paramString2);
        localEditor.commit();
    }

    public static void saveBoolean(Context paramContext, String paramString, boolean paramBoolean)
    {
        SharedPreferences.Editor localEditor = paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        localEditor.putBoolean(paramString, paramBoolean);
        localEditor.commit();
    }

    /**
     * Returns paramInt when the key is absent.
     */
    public static int getInt2(Context paramContext, String paramString, int paramInt)
    {
        return paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(paramString, paramInt);
    }

    public static String getString2(Context paramContext, String paramString1, String paramString2)
    {
        return paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(paramString1, paramString2);
    }

    public static boolean getBoolean(Context paramContext, String paramString, boolean paramBoolean)
    {
        return paramContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean(paramString, paramBoolean);
    }
}
