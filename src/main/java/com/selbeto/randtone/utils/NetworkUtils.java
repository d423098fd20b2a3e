package com.selbeto.randtone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Returns true only if Wi-Fi (type 1, TYPE_WIFI) or mobile data (type 0, TYPE_MOBILE) is
     * connected, with Wi-Fi checked first. Other network types, or a null manager, give false.
     */
    public static boolean isNetworkConnected(Context paramContext) {
        ConnectivityManager localConnectivityManager = (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (localConnectivityManager != null)
        {
            NetworkInfo localNetworkInfo1 = localConnectivityManager.getNetworkInfo(1);
            if ((localNetworkInfo1 != null) && (localNetworkInfo1.getState() == NetworkInfo.State.CONNECTED))
                return true;
            NetworkInfo localNetworkInfo2 = localConnectivityManager.getNetworkInfo(0);
            if ((localNetworkInfo2 != null) && (localNetworkInfo2.getState() == NetworkInfo.State.CONNECTED))
                return true;
        }
        return false;
    }
}
