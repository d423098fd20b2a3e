package com.selbeto.randtone.utils;

import android.util.Log;

public class LogUtils
{
    /**
     * First argument is the tag, second the message.
     */
    public static void debug(String paramString1, String paramString2)
    {
        Log.d(paramString1, paramString2);
    }
}
