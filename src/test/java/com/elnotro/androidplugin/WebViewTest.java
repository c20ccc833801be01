/*
 * Covers ShowWebView and the WebViewActivity it opens. Each test launches MainActivity, makes the
 * call, and builds the browser from the started intent. It then drives the browser's WebViewClient
 * and WebChromeClient callbacks directly, checking history, closing, links and full-screen video.
 */
package com.elnotro.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity.ShowWebView as the game calls it, and the in-app browser that it opens. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String HOME = "https://example.com/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The activity MainActivity starts on launch is drained first, so the next started activity is
     * the browser.
     */
    private ActivityController<WebViewActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).getNextStartedActivity(); // the intro video
        main.ShowWebView(HOME, "Help");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    /**
     * The browser's own history grows from onPageFinished reports. Pages HOME, b and c are
     * reported, so back loads b. Once b is reported, back loads HOME. With only HOME left, back
     * closes the activity.
     */
    @Test
    public void showsTitleAndWalksHistoryBack() {
        WebViewActivity browser = open().get();
        assertEquals("Help", ((TextView) browser.findViewById(R.id.webview_toolbar_title)).getText().toString());
        WebView webView = browser.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(HOME, shadow.getLastLoadedUrl());

        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(webView, HOME);
        client.onPageFinished(webView, HOME + "b");
        client.onPageFinished(webView, HOME + "c");
        browser.onBackPressed();
        assertEquals(HOME + "b", shadow.getLastLoadedUrl());
        client.onPageFinished(webView, HOME + "b");
        browser.onBackPressed();
        assertEquals(HOME, shadow.getLastLoadedUrl());
        client.onPageFinished(webView, HOME);
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * The toolbar button closes the browser, and so does a screen-off broadcast. After destroy, no
     * receiver for screen-off remains registered.
     */
    @Test
    public void toolbarButtonAndScreenOffCloseAndLeaveNoReceiver() {
        ActivityController<WebViewActivity> browser = open();
        browser.get().findViewById(R.id.webview_toolbar_backBtn).performClick();
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();

        browser = open();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    /**
     * A link ending in .apk is taken from the WebView, which is why the method returns true, and
     * handed to the system as a VIEW intent.
     */
    @Test
    public void apkLinkGoesToTheSystem() {
        WebViewActivity browser = open().get();
        WebView webView = browser.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "game.apk"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HOME + "game.apk", intent.getDataString());
    }

    /**
     * A full-screen custom view is placed in the container while the page and the toolbar are
     * hidden. Back then runs the hide callback and restores both views without closing the
     * activity.
     */
    @Test
    public void fullScreenVideoShowsInContainerUntilBack() {
        WebViewActivity browser = open().get();
        WebView webView = browser.findViewById(R.id.web_view);
        View container = browser.findViewById(R.id.videoContainer);
        View video = new View(browser);
        boolean[] hidden = {false};
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.webview_toolbar).getVisibility());
        assertEquals(video, ((android.view.ViewGroup) container).getChildAt(0));

        browser.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(browser.isFinishing());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.webview_toolbar).getVisibility());
    }
}
