/*
 * Calls each of MainActivity's device and app methods the way the game calls them. The test shapes
 * Robolectric's shadows for network, clipboard, packages, permissions, audio and intent resolution
 * beforehand, and checks return values, started intents, toasts and logged messages afterwards.
 */
package com.elnotro.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** MainActivity's device and app calls, each as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * The activity MainActivity starts on launch is drained, so every later check sees only what
     * the call under test started.
     */
    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).getNextStartedActivity(); // the intro video
    }

    /**
     * A null active network gives 0, a connected Wi-Fi network gives 1, and a connected mobile
     * network gives 2.
     */
    @Test
    public void networkType() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, main.GetNetworkType());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, main.GetNetworkType());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, main.GetNetworkType());
    }

    @Test
    public void copyTextToClipboard() {
        assertTrue(main.CopyTextToClipboard("code-42"));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Packages count as installed once they are registered with the shadow package manager.
     * Jumping to the app's own package starts MainActivity again. An empty name does nothing, not
     * even a toast, while an unknown name starts nothing and shows a toast.
     */
    @Test
    public void installedPackagesAndJumpingToThem() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(main.IsInstalledPackage("com.other.game"));
        assertFalse(main.IsInstalledPackage("com.missing.game"));

        main.JumpToOtherPackage("com.elnotro.androidplugin");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.JumpToOtherPackage("");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        main.JumpToOtherPackage("com.missing.game");
        assertEquals("没有安装", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without READ_PHONE_STATE, both calls return empty text and ask for it with code 1002. After
     * the grant, the id is 36 characters, as UUID text always is, and it is stable across calls.
     * Only one message reaches Unity over the grant and both calls.
     */
    @Test
    public void deviceUuidAndModelNeedPhoneState() {
        assertEquals("", main.GetDeviceUuid());
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("", main.GetDeviceModel());
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        String uuid = main.GetDeviceUuid();
        assertEquals(36, uuid.length());
        assertEquals(uuid, main.GetDeviceUuid());
        assertEquals(List.of("PhonePlatform.ReceiveDeviceUuid(" + uuid + ")"), StartTest.unityMessages());
        assertEquals(Build.MODEL, main.GetDeviceModel());
    }

    /**
     * The expected values are read from the host's own /proc and /sys files, which the calls read
     * too. A missing frequency file must give 0 on both sides.
     */
    @Test
    public void memoryCpuAndVersions() throws Exception {
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertEquals(Long.parseLong(memTotal.replaceAll("\\D+", "")) / 1024, main.GetTotalRam());
        File maxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        int freq = maxFreq.exists() ? Integer.parseInt(Files.readAllLines(maxFreq.toPath()).get(0).trim()) : 0;
        assertEquals(freq, main.GetMaxCPUFreq());
        assertEquals("1.0", main.GetVersion());
        assertEquals(Build.VERSION.RELEASE, main.GetSystemVersion());
    }

    /**
     * With the shadow's default audio source the record check passes. A source that reads zero
     * shorts makes it false.
     */
    @Test
    public void recordStateNeedsSamples() {
        assertTrue(main.getRecordState());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return 0;
            }
        });
        assertFalse(main.getRecordState());
    }

    @Test
    public void umengInitReachesTheSdk() {
        main.UmengInit("key-1", "store");
        assertEquals("init key-1 store 1", ShadowLog.getLogsForTag("Umeng").get(1).msg);
    }

    /**
     * Registers an activity in a made-up package that accepts VIEW intents in the default category
     * for one URI scheme. Intents with that scheme then resolve to it.
     */
    private void installViewerOf(String scheme) {
        ComponentName viewer = new ComponentName("com." + scheme, "com." + scheme + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * The store link is preferred when something handles its scheme, and the web page is the
     * fallback. With neither handled, nothing is started.
     */
    @Test
    public void appStoreThenWebPageThenNothing() {
        main.GoAPPStore("com.other.game");
        assertNull(shadowOf(app).getNextStartedActivity());
        installViewerOf("https");
        main.GoAPPStore("com.other.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game",
                shadowOf(app).getNextStartedActivity().getDataString());
        installViewerOf("market");
        main.GoAPPStore("com.other.game");
        assertEquals("market://details?id=com.other.game", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * The package lives in the app's external files "Apk" folder and is offered as a file URI with
     * the package-archive type.
     */
    @Test
    public void installApkFromApkFolder() {
        main.InstallApk("update.apk");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + app.getExternalFilesDir("Apk") + "/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    /**
     * Both checks follow the real permission state, so they are false until the shadow grants
     * CAMERA and WRITE_EXTERNAL_STORAGE.
     */
    @Test
    public void cameraAndStorageGrants() {
        assertFalse(main.IsCameraGranted());
        assertFalse(main.IsDownLoadGranted());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(main.IsCameraGranted());
        assertTrue(main.IsDownLoadGranted());
    }
}
