package com.selbeto.randtone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Returns true only if Wi-Fi (TYPE_WIFI) or mobile data (TYPE_MOBILE) is connected, with
     * Wi-Fi checked first. Other network types, or a null manager, give false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((wifiInfo != null) && (wifiInfo.getState() == NetworkInfo.State.CONNECTED))
                return true;
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mobileInfo != null) && (mobileInfo.getState() == NetworkInfo.State.CONNECTED))
                return true;
        }
        return false;
    }
}
