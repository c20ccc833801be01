/*
 * Shows a full-screen splash ad image read from app storage, with a skip button that counts down,
 * then finishes and tells Unity through an optional U3DCallback. A java.util.Timer ticks once a
 * second and closes the screen when the count reaches zero, while the skip button closes it at
 * once. Tapping the image opens WebViewActivity with the ad URL and title, and isAdShowed makes
 * onResume close this screen when the user comes back.
 */
package com.elnotro.androidplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class StartAdActivity extends Activity
{
    private ImageButton ImgAd;
    private Button BtnJump;
    /**
     * Set once the ad's web page has been opened; onResume then closes this screen instead of
     * showing the ad again.
     */
    private boolean isAdShowed = false;
    private String Url;
    private String Title;
    private Timer timer = null;
    private int showTime = 3;
    private U3DCallback u3DCallback;
    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.startad_layout);
        CommonUtil.HideBottomUIMenu(this);
        BtnJump = findViewById(R.id.btnJump);
        ImgAd = findViewById(R.id.imgAd);

        Intent intent = getIntent();
        String objName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString());
        // The Unity callback is optional: with no object name, Close finishes without messaging
        // Unity.
        if(objName != null && objName.length() > 0)
        {
            String func = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString());
            u3DCallback = new U3DCallback(objName,func);
        }
        Url = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_WebviewUrl.toString());
        Title = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParma_Title.toString());
        String adName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString());
        // The image file name comes from the intent and is resolved under texture/network inside
        // the app's external files directory for the type "Android"; if the file cannot be
        // decoded, decodeFile yields null and the image view stays empty.
        String startAdPath = getExternalFilesDir("Android")+"/texture/network/"+adName;
        Bitmap bm = BitmapFactory.decodeFile(startAdPath);
        ImgAd.setImageBitmap(bm);
        BtnJump.setText("跳过："+showTime+"秒");
        BtnJump.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Close();
            }
        });
        ImgAd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Taps do nothing when NetworkUtils.GetNetWorkType returns 0 or when no URL was
                // passed.
                if(NetworkUtils.GetNetWorkType(context) == 0)
                    return;
                if(Url == null || Url.length() <= 0)
                    return;
                Intent intent = new Intent(StartAdActivity.this,WebViewActivity.class);
                intent.putExtra(CommonUtil.ENUM_PARAM.eParam_WebviewUrl.toString(),Url);
                intent.putExtra(CommonUtil.ENUM_PARAM.eParma_Title.toString(),Title);
                StartAdActivity.this.startActivity(intent);
                StartAdActivity.this.overridePendingTransition(0,0);
                isAdShowed = true;
            }
        });
        timer = new Timer();
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the timer's background thread, so the label update is posted to the
                // UI thread of UnityPlayer.currentActivity.
                showTime--;
                UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StartAdActivity.this.BtnJump.setText("跳过："+showTime+"秒");
                    }
                });
                if(showTime <= 0)
                {
                    timer.cancel();
                    Close();
                }
            }
        };
        // The first tick runs immediately: showTime goes from 3 to 2 at once, to 1 after one
        // second and to 0 after two, so the label starts at 3 seconds but the screen closes about
        // two seconds after creation.
        timer.schedule(task,0,1000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(isAdShowed)
            Close();
    }

    @Override
    protected void onPause()
    {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed while the ad is shown
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void Close()
    {
        // Stops the countdown, so that a skip or a return from the web page is not followed by a
        // second close. Unity receives an empty-string message before the activity finishes.
        timer.cancel();
        if( u3DCallback != null)
            u3DCallback.SendMessage("");
        finish();
    }
}
