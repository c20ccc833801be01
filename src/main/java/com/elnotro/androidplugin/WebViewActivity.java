/*
 * Runs an in-app browser: a toolbar with a back button and title sits over a WebView that loads
 * the URL from the intent, kept in portrait. The custom WebViewClient records visited pages in
 * historyUrl as each page finishes, and onBackPressed walks that list back toward the first URL
 * before leaving. The custom WebChromeClient moves HTML5 full-screen video into videoContainer,
 * hides the toolbar and turns to landscape, and undoes all of it on hide or back. Scripts injected
 * with loadUrl play the first video on each loaded page and pause it on pause and destroy, and the
 * activity finishes when the screen turns off.
 */
package com.elnotro.androidplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WebViewActivity extends Activity implements View.OnClickListener
{
    private WebView webView;
    private FrameLayout videoContainer = null;
    private FrameLayout toolBarView = null;
    private WebChromeClient chromeClient = null;
    private WebChromeClient.CustomViewCallback myCallBack = null;
    /**
     * True between onShowCustomView and onHideCustomView; onBackPressed uses it to leave full
     * screen before any navigation.
     */
    private boolean fullScreenPlaying = false;
    /**
     * URL of the page that last finished loading, set in onPageFinished; initUrl holds the URL
     * passed in the intent.
     */
    private String currentUrl;
    private String initUrl;
    /**
     * Stack of earlier page URLs, newest last, used by onBackPressed as back history.
     */
    private ArrayList<String> historyUrl = new ArrayList<>();

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Portrait is requested before the layout is built, so a landscape launch is rotated
        // first.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);
        CommonUtil.HideBottomUIMenu(this);
        toolBarView = findViewById(R.id.webview_toolbar);
        videoContainer = findViewById(R.id.videoContainer);
        videoContainer.setVisibility(View.GONE);

        Button backButton = findViewById(R.id.webview_toolbar_backBtn);
        backButton.setOnClickListener(this);

        Intent intent = getIntent();
        String titleStr = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParma_Title.toString());
        TextView toolBarTitle = findViewById(R.id.webview_toolbar_title);
        toolBarTitle.getPaint().setFakeBoldText(true);
        if( titleStr != null && titleStr.length() > 0 )
            toolBarTitle.setText(titleStr);
        else
            toolBarTitle.setText("");

        String url = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_WebviewUrl.toString());
        webView = findViewById(R.id.web_view);
        // A blank page is loaded before the real URL; onPageFinished never pushes about:blank onto
        // the history, so it cannot become a back target.
        webView.loadUrl("about:blank");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true); // HTML5相关支持
        webSettings.setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Rong/2.0");
        webSettings.setSupportZoom(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true); //WebView宽度的内容就界面适应
        // From API 17, scripts in file URLs may not read other file or cross-origin content, while
        // plain file access stays on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        initUrl = url;
        webView.loadUrl(url);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered in onDestroy; a screen-off broadcast finishes the
        // activity.
        registerReceiver(homeAndLockReceiver, filter);
    }

    private BroadcastReceiver homeAndLockReceiver = new BroadcastReceiver()
    {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                //锁屏
                finish();
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back first leaves full-screen video. Otherwise, as a trace: initUrl A loads, then B
        // finishes and pushes A, so history is [A]; back loads A, whose onPageFinished cuts the
        // list at A's index and leaves it empty; back again on A matches initUrl and leaves the
        // activity.
        if (fullScreenPlaying)
            chromeClient.onHideCustomView();
        else if(currentUrl == null || currentUrl.equals(initUrl))
        {
            PushBackBtn();
        }
        else if(!historyUrl.isEmpty())
        {
            String url = historyUrl.get(historyUrl.size()-1);
            webView.loadUrl(url);
        }
        else
            PushBackBtn();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the first video element on the page through injected script whenever the activity
        // leaves the foreground.
        PauseVideo();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(homeAndLockReceiver);
        historyUrl.clear();
        // The pause script goes through the WebView, so it must run before webView.destroy.
        PauseVideo();
        webView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if(viewId == R.id.webview_toolbar_backBtn)
        {
            PushBackBtn();
        }
    }

    private void PushBackBtn()
    {
        // Calls the base back handling directly and skips the history walk in onBackPressed, so
        // the toolbar button always leaves the activity.
        super.onBackPressed();
    }

    private void SwitchVideoFullScreen(boolean fullScreen)
    {
        if(fullScreen)
            toolBarView.setVisibility(View.GONE);
        else
            toolBarView.setVisibility(View.VISIBLE);
    }

    private class WebChromeClient extends android.webkit.WebChromeClient
    {
        @Override
        public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback)
        {
            // The visibility check ignores a second show while a custom view is already displayed;
            // the callback is kept so onHideCustomView can tell the WebView the view was
            // dismissed.
            if (videoContainer.getVisibility() == View.GONE)
            {
                fullScreenPlaying = true;
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.addView(view);
                webView.setVisibility(View.GONE);
                myCallBack = callback;
                SwitchVideoFullScreen(true);
                if( getResources().getConfiguration().orientation  == Configuration.ORIENTATION_PORTRAIT )
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView()
        {
            // The visibility check makes a hide with no custom view showing do nothing, so the
            // teardown runs once per show.
            if (videoContainer.getVisibility() == View.VISIBLE)
            {
                fullScreenPlaying = false;
                String js = "javascript: var v=document.getElementsByTagName('video')[0]; v.pause();";
                webView.loadUrl(js);
                if (myCallBack != null)
                    myCallBack.onCustomViewHidden();
                if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                SwitchVideoFullScreen(false);
                webView.setVisibility(View.VISIBLE);
                videoContainer.removeAllViews();
                videoContainer.setVisibility(View.GONE);
                super.onHideCustomView();
            }
        }

    }

    private void PauseVideo()
    {
        String js = "javascript: var v=document.getElementsByTagName('video')[0]; v.pause();";
        webView.loadUrl(js);
    }

    private void PlayVideo()
    {
        String js = "javascript: var v=document.getElementsByTagName('video')[0]; v.play();";
        webView.loadUrl(js);
    }

    private void AdjustTvTextSize(TextView tv, int maxWidth, String text)
    {
        // Available width is maxWidth less both paddings and a 10 px margin, e.g. 300 - 12 - 12 -
        // 10 = 266; a copy of the paint then loses 1 px per step until the text measures at most
        // that width, and the result is set in pixels.
        int avaiWidth = maxWidth - tv.getPaddingLeft() - tv.getPaddingRight()-10;
        if (avaiWidth <= 0)  return;
        TextPaint textPaintClone = new TextPaint(tv.getPaint());
        float trySize = textPaintClone.getTextSize();
        while((textPaintClone.measureText(text) > avaiWidth))
        {
            trySize -= 1;
            textPaintClone.setTextSize(trySize);
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,trySize);
    }

    //自定义webviewclient
    private class WebViewClient extends android.webkit.WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean handled = false;
            // Links ending in .apk are handed to another app with an ACTION_VIEW intent and are
            // not loaded in the WebView; other links get the default handling.
            if(url.endsWith(".apk"))
            {
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(viewIntent);
                handled = true;
            }
            else
                handled = super.shouldOverrideUrlLoading(view,url);
            return handled;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Any certificate error cancels the load, so such pages are not shown.
            handler.cancel();
        }


        @Override
        public void onPageFinished(WebView view, String url)
        {
            // A page not yet in the list pushes the previous currentUrl, unless that is null or
            // about:blank; a revisited URL pushes nothing.
            if( historyUrl.contains(url) )
            {
                // Drop this page and everything visited after it
                int tIndex = historyUrl.indexOf(url);
                while( historyUrl.size() > tIndex )
                    historyUrl.remove(tIndex);
            }
            else if( currentUrl != null && !currentUrl.equals("about:blank") )
                historyUrl.add(currentUrl);
            currentUrl = url;
            // Starts the first video element on every finished page.
            String js = "javascript: var v=document.getElementsByTagName('video')[0]; v.play();";
            view.loadUrl(js);
        }

    }

    private void fullScreen()
    {
        // Toggles between landscape and portrait based on the current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
