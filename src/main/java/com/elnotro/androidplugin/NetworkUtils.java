/*
 * Sorts the active network into the plug-in's three codes: none, Wi-Fi, or other.
 */
package com.elnotro.androidplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /*获取网络类型 0:无网络 1:WIFI 2:移动网络 */
    public static int GetNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        // Any connected type other than Wi-Fi, not only mobile data, gives 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
