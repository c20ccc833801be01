/*
 * Plays a video bundled as a raw resource in a full-screen VideoView, then messages Unity and
 * finishes when playback completes. onCreate starts playback only when the open-type extra
 * contains "logo", and builds the optional U3DCallback from the object and function name extras.
 * Because onResume runs after onCreate, Unity also receives a message as soon as the started
 * playback resumes, and again on each later resume.
 */
package com.elnotro.androidplugin;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class VideoPlayActivity extends Activity implements MediaPlayer.OnCompletionListener
{
    private FrameLayout videoLayout = null;
    private VideoView videoView = null;
    private boolean isPlay;
    private U3DCallback u3DCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplay_layout);
        CommonUtil.HideBottomUIMenu(this);

        videoLayout = findViewById(R.id.videoLayout);
        videoView = findViewById(R.id.video_view);
        videoView.setOnCompletionListener(this);

        Intent intent = getIntent();
        String value = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_OpenType.toString());
        // The whole extra value is passed as the name, so "logo" plays R.raw.logo, while a value
        // such as "logo2" still reaches PlayVideo and leaves the resource id at 0.
        if(value.contains("logo"))
            PlayVideo("file:///android_asset/",value);
        String objName = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString());
        if(objName != null && objName.length() > 0)
        {
            String func = intent.getStringExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString());
            u3DCallback = new U3DCallback(objName,func);
        }
    }

    private void PlayVideo(String path, String name)
    {
        if( path.contains("file:///android_asset/") )
        {
            int index = 0;
            if(name.equals("logo"))
                index = R.raw.logo;
            String uri = "android.resource://"+getPackageName()+"/"+index;
            videoView.setVideoURI(Uri.parse(uri));
            videoView.start();
            isPlay = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(isPlay)
        {
            if( u3DCallback != null)
                u3DCallback.SendMessage("");
        }
    }

    @Override
    protected void onPause()
    {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the playback resources held by the VideoView once the activity is gone.
        if(videoView != null)
            videoView.suspend();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if( u3DCallback != null)
            u3DCallback.SendMessage("");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is swallowed while the video plays
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
