/*
 * Covers app start as Android performs it. MainActivity reads a saved ad description and looks for
 * its downloaded picture, then starts either the ad screen or the intro video. The ad files are
 * written under the app's external "Android" folder before launch. Several tests then run the
 * started activity, count down, tap, skip or finish it, and check the single completion message
 * sent to Unity.
 */
package com.elnotro.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The start as Android launches MainActivity, then the start ad and the intro video it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // 640x940 pixels: the longer side picks "middle_pic"
public class StartTest {
    /**
     * The ad offers three picture paths. Only the file name after the last slash of the path
     * chosen for the screen is looked for under texture/network.
     */
    private static final String AD = "{\"result\":{\"url\":\"https://ad.example/\",\"title\":\"Sale\","
            + "\"small_pic\":\"p/s.jpg\",\"middle_pic\":\"p/m.jpg\",\"big_pic\":\"p/b.jpg\"}}";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unity messages are seen as log lines tagged "Unity" in the form object.function(argument).
     * AvatarTest and DeviceCallsTest read them through this method too.
     */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    private void write(String path, String text) throws IOException {
        File file = new File(app.getExternalFilesDir("Android"), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Launches MainActivity and returns the one activity it started, which is either the ad or the
     * video.
     */
    private Intent start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertVideo(Intent intent) {
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("logo", intent.getStringExtra("eParam_OpenType"));
        assertEquals("GameRunningData", intent.getStringExtra("eParam_ObjectName"));
        assertEquals("OnLogoVideoOver", intent.getStringExtra("eParam_FuncName"));
    }

    /**
     * The ad description and the middle picture are both present, so the ad screen must be what
     * starts.
     */
    private Intent startWithAd() throws IOException {
        write("data/network/startAd", AD);
        write("texture/network/m.jpg", "picture");
        Intent intent = start();
        assertEquals(StartAdActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ActivityController<StartAdActivity> startAd() throws IOException {
        return Robolectric.buildActivity(StartAdActivity.class, startWithAd()).setup();
    }

    /**
     * With no network, the video starts even though a usable ad is on disk. The splash is the
     * first child of the Unity view. HideSplash posts its change, so the looper is idled before
     * the check.
     */
    @Test
    public void startWithoutNetworkPlaysVideoOverSplash() throws IOException {
        write("data/network/startAd", AD);
        write("texture/network/m.jpg", "picture");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertVideo(shadowOf(app).getNextStartedActivity());
        assertEquals("app start com.elnotro.androidplugin", ShadowLog.getLogsForTag("Umeng").get(0).msg);

        ViewGroup unityView = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        View splash = unityView.getChildAt(0);
        assertEquals(View.VISIBLE, splash.getVisibility());
        main.HideSplash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, splash.getVisibility());
    }

    /**
     * The extras carry the picture's file name without its folder, along with the ad's page and
     * title.
     */
    @Test
    public void downloadedAdFitsTheScreen() throws IOException {
        Intent intent = startWithAd();
        assertEquals("m.jpg", intent.getStringExtra("eParam_FileName"));
        assertEquals("https://ad.example/", intent.getStringExtra("eParam_WebviewUrl"));
        assertEquals("Sale", intent.getStringExtra("eParma_Title"));
    }

    /**
     * Four cases fall back to the video: no file, text that isn't JSON, JSON without a result, and
     * a result whose middle picture wasn't downloaded even though the small one was.
     */
    @Test
    public void startPlaysVideoWithoutUsableAd() throws IOException {
        assertVideo(start()); // no ad file
        write("data/network/startAd", "<html>busy</html>");
        assertVideo(start());
        write("data/network/startAd", "{\"code\":1}");
        assertVideo(start());
        write("data/network/startAd", AD); // picture not downloaded
        write("texture/network/s.jpg", "picture");
        assertVideo(start());
    }

    /**
     * The countdown runs off the main thread, so the test polls for up to 10 seconds in 100 ms
     * steps. It then idles the looper to apply the posted button text. Exactly one completion
     * message must arrive.
     */
    @Test
    public void startAdCountsDownAndCloses() throws Exception {
        StartAdActivity ad = startAd().get();
        for (int i = 0; i < 100 && !ad.isFinishing(); i++)
            Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("跳过：0秒", ((Button) ad.findViewById(R.id.btnJump)).getText().toString());
        assertTrue(ad.isFinishing());
        assertEquals(List.of("GameRunningData.OnLogoVideoOver()"), unityMessages());
    }

    /**
     * Back is consumed without closing the ad. After the skip, the test waits 2.5 seconds so that
     * a late countdown message would show up. The list must still hold only one message.
     */
    @Test
    public void startAdSkipsOnceAndSwallowsBack() throws Exception {
        StartAdActivity ad = startAd().get();
        assertTrue(ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(ad.isFinishing());
        ad.findViewById(R.id.btnJump).performClick();
        assertTrue(ad.isFinishing());
        Thread.sleep(2500);
        assertEquals(List.of("GameRunningData.OnLogoVideoOver()"), unityMessages());
    }

    /**
     * A tap opens the in-app browser on the ad's page. When the ad comes back to the front, it
     * closes instead of showing again.
     */
    @Test
    public void tapOnAdOpensPageAndReturnCloses() throws IOException {
        ActivityController<StartAdActivity> controller = startAd();
        StartAdActivity ad = controller.get();
        ad.findViewById(R.id.imgAd).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://ad.example/", page.getStringExtra("eParam_WebviewUrl"));
        assertEquals("Sale", page.getStringExtra("eParma_Title"));
        controller.pause().resume();
        assertTrue(ad.isFinishing());
    }

    /**
     * With an empty page address, a tap starts nothing. The skip is pressed afterwards to end the
     * ad.
     */
    @Test
    public void tapOnAdWithoutUrlDoesNothing() throws IOException {
        write("data/network/startAd", AD.replace("https://ad.example/", ""));
        write("texture/network/m.jpg", "picture");
        StartAdActivity ad = Robolectric.buildActivity(StartAdActivity.class, start()).setup().get();
        ad.findViewById(R.id.imgAd).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        ad.findViewById(R.id.btnJump).performClick();
    }

    /**
     * The video plays the raw logo resource and ignores back. Completion closes it and reports to
     * Unity. The last message is checked because earlier lines may precede it.
     */
    @Test
    public void introVideoPlaysLogoAndReportsCompletion() throws IOException {
        VideoPlayActivity video = Robolectric.buildActivity(VideoPlayActivity.class, start()).setup().get();
        VideoView view = video.findViewById(R.id.video_view);
        assertEquals("android.resource://com.elnotro.androidplugin/" + R.raw.logo, shadowOf(view).getVideoURIString());
        assertTrue(app.getResources().openRawResource(R.raw.logo).read() >= 0);
        assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(video.isFinishing());

        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        List<String> messages = unityMessages();
        assertEquals("GameRunningData.OnLogoVideoOver()", messages.get(messages.size() - 1));
    }
}
