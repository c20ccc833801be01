// Stand-in for the Umeng SDK's Unity bridge, whose analytics server can't be had here: it logs
// each start under the tag "Umeng".
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMU3DCommonSDK {
    /**
     * pushSecret goes unused in this stub.
     */
    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("Umeng", "init " + appkey + " " + channel + " " + deviceType);
    }
}
