// Stand-in for the Umeng SDK's settings: only the device type that the plug-in passes.
package com.umeng.commonsdk;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
}
