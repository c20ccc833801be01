/*
 * Answers the plug-in's questions about the device through static methods that keep no state. The
 * package and id lookups take their context from MainActivity.GetContext, while the clipboard call
 * uses the context its caller passes. The memory and CPU figures are parsed from kernel text files
 * read through ReadFirstLine, and both give 0 when the file can't be read.
 */
package com.elnotro.androidplugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class DeviceUtil {

    /*复制文本到剪贴板*/
    public static boolean CopyTextToClipboard(Context context, String text) {
        // A missing clipboard service gives false; otherwise the text goes in under the label
        // "text" and the result is true.
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null)
            return false;
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /*是否安装了该应用*/
    public static boolean IsInstalledPackage(String packageName) {
        try {
            // Flags 0 ask for no extra package details. Only the NameNotFoundException thrown for
            // an unknown name separates the two outcomes.
            MainActivity.GetContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An id made from the phone's device id and SIM serial and the system's ANDROID_ID, so the same
     * device gives the same id. Needs READ_PHONE_STATE; from Android 10 on the phone identifiers
     * are refused to apps and only ANDROID_ID counts.
     */
    public static String GetDeviceUuid() {
        Context context = MainActivity.GetContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        String simSerial = "";
        // If getDeviceId throws, simSerial keeps its empty value as well. An identifier returned
        // as null enters the joined text as the word null.
        try {
            deviceId = tm.getDeviceId();
            simSerial = tm.getSimSerialNumber();
        } catch (SecurityException e) {
            PicUtils.Log("GetDeviceUuid: " + e.getMessage());
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The parts are joined with "|" and hashed into a name-based UUID, so equal inputs always
        // give the same 36-character text.
        return UUID.nameUUIDFromBytes((deviceId + "|" + simSerial + "|" + androidId).getBytes()).toString();
    }

    /*获取手机型号*/
    public static String GetModel() {
        return Build.MODEL;
    }

    /*获取系统总内存，单位MB*/
    public static int GetTotalRam() {
        // The first line reads like "MemTotal:  3809036 kB".
        String line = ReadFirstLine("/proc/meminfo");
        if (line == null)
            return 0;
        // Every run of non-digits is removed before parsing, so the example line becomes 3809036
        // kB, and 3809036 / 1024 gives 3719 MB after integer division.
        return (int) (Long.parseLong(line.replaceAll("\\D+", "")) / 1024);
    }

    /*获取CPU最大频率，单位KHZ*/
    public static int GetMaxCpuFreq() {
        String line = ReadFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (line == null)
            return 0;
        return Integer.parseInt(line.trim());
    }

    /**
     * Returns the first line without its ending, or null when the file is empty or can't be
     * opened. The reader is closed on every path.
     */
    private static String ReadFirstLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
