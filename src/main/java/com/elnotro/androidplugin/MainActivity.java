/*
 * Hosts the Unity player and provides the methods the Unity side calls for the splash and opening
 * ad, avatar capture, permissions, device details, store and app launching, and installs. At
 * creation it covers the player with a splash image and then starts either the opening-ad activity
 * or the logo-video activity. Both are told to call GameRunningData.OnLogoVideoOver when they end,
 * and HideSplash later removes the overlay. Permission-gated calls either act at once or ask for
 * the permission and finish their work in onRequestPermissionsResult. The static context set in
 * onCreate is also read by PicUtils.
 */
package com.elnotro.androidplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.UMU3DCommonSDK;
import com.umeng.message.PushAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Application context, set in onCreate and again in IsDownLoadGranted; static so PicUtils and
	 * the permission helpers can reach it through GetContext without an activity reference.
	 */
	private static Context context;
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult,
	 * so each must stay distinct.
	 */
	private static final int ASK_FOR_PHOTO = 1000;
	private static final int ASK_FOR_CAMERA = 1001;
	private static final int ASK_FOR_READ_PHONE_STATE = 1002;

    /**
     * Avatar request built by SettingAvaterFormMobile and held here while a permission prompt is
     * open; it is cleared once started or once the prompt is answered.
     */
    Intent avaterIntent = null;
    /**
     * Splash overlay added by SetWelcomeImage; HideSplash hides it and sets this to null so later
     * calls do nothing.
     */
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the helpers below, which read the static context.
        context = this.getApplicationContext();
        CommonUtil.HideBottomUIMenu(this);
        // The splash image is added before the next activity starts, so the player stays covered
        // while the video or ad is shown.
        SetWelcomeImage();
        SetWelcomeView();
        //推送服务启动统计
        PushAgent.getInstance(context).onAppStart();
    }

    @Override
    protected void onPause() {
        //取消界面切换动画
        MainActivity.this.overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static Context GetContext() {
        return context;
    }
    /*
     * 设置开场样式
     * 无网络时播放开场视频
     * 有已下载的开场广告图片时显示开场广告，否则播放开场视频
     * */
    private void SetWelcomeView(){
        // A network type of 0 means no network, so the saved ad is not consulted at all.
        if ( this.GetNetworkType() == 0) {
            ShowWelcomeVideo();
        }else{
            //读取开场广告内容
            String path = this.getExternalFilesDir("Android")+"/data/network/startAd";
            File file = new File(path);
            if(file.exists()){
                String result = "";
                try {
                    InputStream instream = new FileInputStream(file);
                    if (instream != null) {
                        InputStreamReader inputreader = new InputStreamReader(instream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = "";
                        while (( line = buffreader.readLine()) != null) {
                            result += line;
                        }
                        instream.close();
                    }
                } catch (FileNotFoundException e) {
                }catch (IOException e) {
                }
                // Read errors are swallowed and leave result empty, which falls back to the video,
                // as does a missing file.
                if(result.length()>0){
                    //解析内容，判断是否需要显示
                    HashMap hash = CommonUtil.strToMap(result);
                    // The description must hold a result entry whose value is parsed again as a
                    // map holding url, title and the picture keys.
                    if(!hash.containsKey("result")){
                        ShowWelcomeVideo();
                    }else{
                        HashMap hashResult = CommonUtil.strToMap(hash.get("result").toString());
                        // url and title stay empty when absent and are passed on to the ad
                        // activity either way.
                        String url = "";
                        if(hashResult.containsKey("url")){
                            url = hashResult.get("url").toString();
                        }
                        String title="";
                        if(hashResult.containsKey("title")){
                            title = hashResult.get("title").toString();
                        }
                        String picKey = "";
                        Resources resources = this.getResources();
                        DisplayMetrics dm = resources.getDisplayMetrics();
                        int width = dm.widthPixels;
                        int height = dm.heightPixels;
                        // The larger side is used so portrait and landscape pick the same size;
                        // for a 720x1280 screen width becomes 1280, which is not above 1280, so
                        // middle_pic is chosen.
                        if(width < height){
                            width=height;
                        }
                        //根据屏幕像素选取合适的图片尺寸
                        if(width <= 800){
                            picKey = "small_pic";
                        }
                        else if(width <= 1280){
                            picKey = "middle_pic";
                        }
                        else{
                            picKey = "big_pic";
                        }
                        // Only the last path segment of the picture address is kept, so
                        // "a/b/c.png" becomes "c.png", which is then looked up among the
                        // downloaded textures.
                        String pic = hashResult.get(picKey).toString();
                        String[] ss = pic.split("/");
                        pic = ss[ss.length-1];
                        String path2 = this.getExternalFilesDir("Android")+"/texture/network/"+pic;
                        File f = new File(path2);
                        // The ad is shown only when that picture file has already been downloaded;
                        // otherwise the video plays instead.
                        if(f.exists()){
                            ShowStartAd(pic,url,title);
                        }
                        else
                            ShowWelcomeVideo();
                    }
                }
                else{
                    ShowWelcomeVideo();
                }
            }else{
                ShowWelcomeVideo();
            }
        }
    }
    public void SetWelcomeImage() {
        // Built with the application context and added straight onto the Unity player view, so it
        // sits above the game until HideSplash runs.
        imageView = new ImageView(MainActivity.GetContext());
        imageView.setImageResource(R.drawable.splashpic);
        mUnityPlayer.addView(imageView);
    }

    /**
     * Starts the opening-ad activity with the picture file name, title and link, and names the
     * Unity object and method to call when it ends, the same pair the logo video uses.
     */
    public void ShowStartAd(String adName,String url,String title){
        Intent intent = new Intent(this, StartAdActivity.class);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString(), adName);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParma_Title.toString(), title);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_WebviewUrl.toString(), url);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString(),"GameRunningData");
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString(),"OnLogoVideoOver");
        this.startActivity(intent);
        //取消界面切换动画
        MainActivity.this.overridePendingTransition(0, 0);
    }

 //****************************************************
 //************ 视频开场 **************
 // VideoPlayActivity
 //****************************************************

    public void ShowWelcomeVideo() {
        // Open type "logo" selects the opening-video mode; the Unity callback matches the ad's, so
        // either path ends in one handler.
        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_OpenType.toString(),"logo");
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString(), "GameRunningData");
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString(), "OnLogoVideoOver");
        this.startActivity(intent);
        //取消界面切换动画
        MainActivity.this.overridePendingTransition(0, 0);
    }

    /*在UI线程隐藏开机图片*/
    public void HideSplash(){
        // The null check runs on the calling thread and the change on the UI thread; the field is
        // nulled there so a second call finds nothing to hide.
        if (imageView != null) {
           UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                    imageView = null;
                }
            });
        }
    }
//////////////////////////拍照获取头像/////////////////////
    //***********************************************
    //************图片头像获取所用函数********************
    //***********************************************
    /* 从相机或相册获取头像图片
     * strFileName：要保存的文件名。
     * strTypeName：保存类型,1===进入相机，2===进入相册
     * strObjectName:unity对象名字
     * strFuncName:unity方法名字
     * */
    public void SettingAvaterFormMobile(final String strObjectName, final String strFuncName, final String strFileName, final String strTypeName) {
        // All four strings are required; if any is null nothing is started and the values are only
        // logged.
        if (strFileName != null && strObjectName != null && strFuncName != null && strTypeName != null) {
            avaterIntent = new Intent(this, PicUtils.class);
            avaterIntent.putExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString(), strObjectName);
            avaterIntent.putExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString(), strFuncName);
            avaterIntent.putExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString(), strFileName);
            avaterIntent.putExtra(CommonUtil.ENUM_PARAM.eParam_OpenType.toString(), strTypeName);
            // Type "1" needs the camera permission and type "2" storage write access. When the
            // permission is granted the picker starts now; otherwise the intent waits in
            // avaterIntent for onRequestPermissionsResult. Any other type starts nothing and
            // leaves the intent stored.
            if (strTypeName.equals("1")) {
                if(CheckPermission(Manifest.permission.CAMERA)){
                    this.startActivity(avaterIntent);
                    avaterIntent = null;
                }else{
                    //判断是否需要显示申请权限理由
                    RequestPermission(Manifest.permission.CAMERA, ASK_FOR_CAMERA);
                }
            } else if (strTypeName.equals("2")) {
                if (CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    this.startActivity(avaterIntent);
                    avaterIntent = null;
                } else {
                    RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ASK_FOR_PHOTO);
                }
            }
        } else {
            PicUtils.Log("at  [SettingAvaterFormMobile],some string is null!");
            PicUtils.Log("strObjectName = " + strObjectName);
            PicUtils.Log("strFuncName = " + strFuncName);
            PicUtils.Log("strFileName = " + strFileName);
            PicUtils.Log("strTypeName = " + strTypeName);
        }
    }

    /*相机权限判断 */
    //<uses-permission android:name="android.permission.CAMERA" />
    public boolean IsCameraGranted() {
        // Stays 0 if the package lookup fails, which sends the check down the PermissionChecker
        // branch.
        int targetsdkVersion = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetsdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean result = true;
        // Below M, permissions are granted at install, so the result stays true. Apps targeting M
        // or later use the runtime check; older targets use PermissionChecker, which also reflects
        // app-op state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetsdkVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /*SD卡读取权限判断 */
    //<uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/>
    public boolean IsDownLoadGranted() {
        // Refreshes the shared static context before using it.
        context = this.getApplicationContext();
        int targetsdkVersion = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetsdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean result = true;
        // Same decision as IsCameraGranted, applied to external storage write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetsdkVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /*保存图片到相册*/
    public void SavePhoto(String apppath, String fileName) {
        // Delegates to PicUtils, which decodes the source, writes it to the camera folder and
        // tells Unity.
        PicUtils.SavePhoto(this, apppath, fileName);
    }

    public void ShowWebView(String url, String title) {
        // The web view activity receives the address and title through the shared parameter keys.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParam_WebviewUrl.toString(), url);
        intent.putExtra(CommonUtil.ENUM_PARAM.eParma_Title.toString(), title);
        this.startActivity(intent);
    }

    /*跳转到应用商店*/
    public void GoAPPStore(String packageName) {
        // Tries the store app's market scheme first and falls back to the store's web page; if no
        // activity handles either, nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            this.startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (intent.resolveActivity(getPackageManager()) != null) {
                this.startActivity(intent);
            }
        }
    }

    /*获取版本号*/
    public String GetVersion() {
        // Returned unchanged when the package lookup throws.
        String this_version = "1.0.0";
        try {
            PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            this_version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this_version;
    }

    /*获取网络类型 0:无网络 */
    public int GetNetworkType() {
        return NetworkUtils.GetNetWorkType(this);
    }
    public boolean CopyTextToClipboard(String text){
        return DeviceUtil.CopyTextToClipboard(this,text);
    }

    public boolean IsInstalledPackage(String packageName){
        return DeviceUtil.IsInstalledPackage(packageName);
    }

    public void JumpToOtherPackage(String packageName){
        // A null or empty name returns at once. Any exception while getting or starting the launch
        // intent shows a not-installed toast instead of propagating.
        if(packageName==null || packageName.length()==0){
            return;
        }
        try {
            Intent intent= context.getPackageManager().getLaunchIntentForPackage(packageName);
            this.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(context, "没有安装", Toast.LENGTH_SHORT).show();
        }
    }

    public String GetDeviceUuid(){
        // Returns an empty string while the permission is missing and asks for it; if it is then
        // granted, the UUID reaches Unity through onRequestPermissionsResult rather than through
        // this return value.
        String result = "";
        //判断是否需要显示申请权限理由
        if(CheckPermission(Manifest.permission.READ_PHONE_STATE)) {
           result = DeviceUtil.GetDeviceUuid();
        }else{
            RequestPermission(Manifest.permission.READ_PHONE_STATE, ASK_FOR_READ_PHONE_STATE);
        }
        return result;
    }

    public String GetDeviceModel(){
        // Returns an empty string while the phone-state permission is missing and asks for it; a
        // later call returns the model once it is granted.
        String result = "";
        //判断是否需要显示申请权限理由
        if(CheckPermission(Manifest.permission.READ_PHONE_STATE)) {
            result = DeviceUtil.GetModel();
        }else{
            RequestPermission(Manifest.permission.READ_PHONE_STATE, ASK_FOR_READ_PHONE_STATE);
        }
        return result;
    }

    public boolean getRecordState() {
        // Probes the microphone and returns true only if recording at 44100 Hz mono 16-bit starts
        // and the first read yields samples; every exit releases the recorder.
        boolean boolResult = false;
        int intSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is made 100 times the reported minimum, while only one minimum-sized block is
        // read below.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize * 100);
        short[] buffer = new short[intSize];
        try {
            audioRecord.startRecording();// 检测是否可以开始录音
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return boolResult;
        }
        // Starting can return without reaching the recording state, so the state is checked
        // separately from the exception.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            return boolResult;
        }

        // A result of zero or a negative error code counts as no access.
        int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
        if (bufferReadResult <= 0) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            return boolResult;
        }
        //录音成功
        boolResult = true;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        return boolResult;
    }
    public void UmengInit(String appkey,String channel){
        // Initialises the analytics library with the caller's key and channel as a phone device,
        // passing null as the final argument.
        UMU3DCommonSDK.init(this,appkey,channel,UMConfigure.DEVICE_TYPE_PHONE,null);
    }
    /*获取系统版本号*/
    public String GetSystemVersion(){
        return Build.VERSION.RELEASE;
    }
    /*获取系统的总内存大小 */
    public int GetTotalRam(){
        return DeviceUtil.GetTotalRam();
    }

    /*获取CPU最大频率 */
    public int  GetMaxCPUFreq(){
        return DeviceUtil.GetMaxCpuFreq();
    }

    public void InstallApk(String apkName){
        // The name is resolved under the app's external Apk folder and handed to the installer as
        // a file URI with the package-archive MIME type, in a new task.
        String filePath = String.valueOf(context.getExternalFilesDir("Apk"));
        filePath += "/"+apkName;
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.parse("file://"+filePath), "application/vnd.android.package-archive");
        //在新的任务栈中启动
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.this.startActivity(intent);
    }

    //////////////////////////////////////////////////////////////
    //*********************************************************
    //******************* 以下为权限获取 **********************
    //*********************************************************
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    //权限检测
    private boolean CheckPermission(String permissionCode) {
        // Defaults below M, so a failed lookup takes the PermissionChecker branch.
        int targetSdkVersion = Build.VERSION_CODES.LOLLIPOP_MR1;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean result = true;

        // Below M runtime checks don't apply and the result stays true. Targets of M or later ask
        // the context directly; older targets go through PermissionChecker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permissionCode) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(context, permissionCode) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }
    //权限获取
    private void RequestPermission(String permissionCode,int permissionID){
        // Always asks. Once the user has chosen "don't ask again", the system refuses at once and
        // onRequestPermissionsResult shows the settings toast.
        ActivityCompat.requestPermissions(this, new String[]{permissionCode}, permissionID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // Each avatar case starts the waiting intent on grant and shows a settings toast on
        // refusal, then clears avaterIntent in both cases so a stale request can't start later.
        switch (requestCode){
            case ASK_FOR_PHOTO:
            {
                // An empty grant array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限申请成功
                    if(avaterIntent != null){
                        this.startActivity(avaterIntent);
                    }
                } else {
                    //权限申请失败
                    Toast.makeText(this, "请在【设置】中开启权限", Toast.LENGTH_SHORT).show();
                }
                avaterIntent = null;
            }
                break;
            case ASK_FOR_CAMERA:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限申请成功
                    if(avaterIntent != null){
                        this.startActivity(avaterIntent);
                    }
                } else {
                    //权限申请失败
                    Toast.makeText(this, "请在【设置】中开启权限", Toast.LENGTH_SHORT).show();
                }
                avaterIntent = null;
            }
            break;
            case ASK_FOR_READ_PHONE_STATE:
            {
                // On grant the UUID is read and pushed to Unity's PhonePlatform object, since
                // GetDeviceUuid has already returned empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限申请成功
                    String uuid = DeviceUtil.GetDeviceUuid();
                    UnityPlayer.UnitySendMessage("PhonePlatform","ReceiveDeviceUuid",uuid);
                } else {
                    //权限申请失败
                    Toast.makeText(this, "请在【设置】中开启权限", Toast.LENGTH_SHORT).show();
                }
            }
            default:
                break;
        }
    }
}
