/*
 * Runs as a screenless activity that gets an avatar image from the camera or the gallery, crops it
 * to a square, saves it and reports the outcome to a Unity object through U3DCallback. Each step
 * starts with startActivityForResult, using an ENUM_RESULT ordinal as its request code, and
 * onActivityResult moves the chain on: capture or pick, then crop to 300x300 into a file named by
 * the caller, then re-save as PNG and notify Unity. File locations come from MainActivity's static
 * context. A separate static SavePhoto copies a saved picture into the camera folder.
 */
package com.elnotro.androidplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicUtils extends Activity {

    /**
     * Static, so it holds the callback of the most recent instance; onCreate must set it before
     * any step can report.
     */
    private static U3DCallback callback;
    private String imageFileName;// 图片临时名字，若不进行裁剪，则为最终名字
    private static final String IMAGE_UNSPECIFIED = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // File name, Unity target and open type all come from the extras that MainActivity sets.
        imageFileName = getIntent().getStringExtra(CommonUtil.ENUM_PARAM.eParam_FileName.toString());
        // 回调方法设置
        String strObjectName = getIntent().getStringExtra(CommonUtil.ENUM_PARAM.eParam_ObjectName.toString());
        String strFuncName = getIntent().getStringExtra(CommonUtil.ENUM_PARAM.eParam_FuncName.toString());
        callback = new U3DCallback(strObjectName, strFuncName);
        //选取头像from Mobile
        String strTypeName = getIntent().getStringExtra(CommonUtil.ENUM_PARAM.eParam_OpenType.toString());
        SetAvaterFormMobile(strTypeName);
    }

    /*拍照或者相册选取图片*/
    public void SetAvaterFormMobile(String strTypeName) {
        // Only "1" and "2" launch anything; any other value leaves the activity open with no step
        // started.
        if ("1".equals(strTypeName)) {
            OpenCamera();
        }else if("2".equals(strTypeName)) {
            OpenAlbum();
        }
    }

    private void OpenCamera(){
        // The shot is written to a file in the app's pictures directory, so external storage must
        // be mounted; if it is not, Unity is told of failure and the activity closes.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The "_Cam" suffix keeps the raw shot apart from the cropped file, which uses the
            // bare name.
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            imageFileName + "_Cam")));
            startActivityForResult(getImageByCamera,
                    CommonUtil.ENUM_RESULT.eResult_Camera.ordinal());
        } else {

            Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
            callback.SendMessage(CommonUtil.ENUM_RESULT.eResult_Failed.toString());
            finish();
        }
    }
    private void OpenAlbum(){
        // Picks from the shared image collection; the chosen item's URI comes back in the result
        // data.
        Intent getImage = new Intent(Intent.ACTION_PICK, null);
        getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        this.startActivityForResult(getImage,
                CommonUtil.ENUM_RESULT.eResult_Picture.ordinal());
    }

    // -----------------------------------------------
    // 操作回调处理：等于CANCLE需要处理的方式与FAILED一样。
    // -----------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or user-defined result ends the chain as a failure; any other code that is
        // not OK does nothing and leaves the activity open.
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_FIRST_USER) {

            callback.SendMessage(CommonUtil.ENUM_RESULT.eResult_Failed.toString());
            finish();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == CommonUtil.ENUM_RESULT.eResult_Camera.ordinal()) {
                Context context = MainActivity.GetContext();
                // Rebuilds the path given to the camera in OpenCamera, so both must use the same
                // directory and suffix.
                File f = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        imageFileName+"_Cam");
                __PictureScaleHandle(Uri.fromFile(f));
            } else if (requestCode == CommonUtil.ENUM_RESULT.eResult_Picture.ordinal()) {
                //return intent from album photo
                __PictureScaleHandle(data.getData());
            } else if (requestCode == CommonUtil.ENUM_RESULT.eResult_Success.ordinal()) {
                //picture cut finish
                Context context = MainActivity.GetContext();
                // The crop step wrote its JPEG here; it is decoded and written back to the same
                // file as PNG.
                Uri uritempFile = Uri.fromFile(new File(context.getExternalFilesDir(""), "/" + imageFileName));
                // A crop output that can't be read or saved is reported as a failure.
                CommonUtil.ENUM_RESULT result = CommonUtil.ENUM_RESULT.eResult_Success;
                try {
                    __SavePicture(BitmapFactory.decodeStream(getContentResolver().openInputStream(uritempFile)));
                } catch (IOException e) {
                    e.printStackTrace();
                    result = CommonUtil.ENUM_RESULT.eResult_Failed;
                }
                //通知Unity
                callback.SendMessage(result.toString());
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * 操作步骤 2-->调整图像的大小
     * 此回调方式为Intent进行图片截取
     *
     * @param uri
     *            要裁剪的图片
     */
    private void __PictureScaleHandle(Uri uri) {
        // Asks a crop activity for a square 300 by 300 JPEG written to the bare file name in the
        // app's external files root; its result comes back under the eResult_Success ordinal.
        Intent photo_Intent = new Intent("com.android.camera.action.CROP");
        // 设置文件类型，以方便后面操作
        photo_Intent.setDataAndType(uri, IMAGE_UNSPECIFIED);

        // 设置最后输出文件的相关参数，用来约束最后输出的图片的大小等等。
        photo_Intent.putExtra("crop", "true");
        // 以剪切框比例作修饰
        photo_Intent.putExtra("aspectX", 1);
        photo_Intent.putExtra("aspectY", 1);
        photo_Intent.putExtra("outputX", 300);
        photo_Intent.putExtra("outputY", 300);

        Context context = MainActivity.GetContext();
        Uri uritempFile = Uri.fromFile(new File(context.getExternalFilesDir(""), "/" + imageFileName));
        // 裁剪结果输出到文件
        photo_Intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        photo_Intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 输出_图像_的格式。
        startActivityForResult(photo_Intent, CommonUtil.ENUM_RESULT.eResult_Success.ordinal());
    }

    /***
     * 操作步骤 3-->保存头像
     *
     * @param photo
     */
    @SuppressLint("SdCardPath")
    private void __SavePicture(Bitmap photo) throws IOException {
        FileOutputStream fOut = null;

        try {
            Context context = MainActivity.GetContext();
            File f = new File(context.getExternalFilesDir(""), "/" + imageFileName);

            // An open failure is logged and rethrown, so onActivityResult reports it as failed.
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        // Quality 100 is passed, though PNG ignores it. Flush and close errors are only logged, so
        // the save still counts as a success.
        photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /***
     * 保存图片到相册并通知Unity
     */
    public static void SavePhoto(Activity activity,String apppath,String fileName) {
        String srcPath;
        // apppath is under external storage. If it already contains fileName, it counts as the full
        // path; otherwise fileName + ".png" is appended. For example, "/g/p/" and "a" give
        // "<storage>/g/p/a.png", which is decoded.
        if(apppath.contains(fileName)){
            srcPath = Environment.getExternalStorageDirectory().toString() + apppath;
        }else{
            srcPath = Environment.getExternalStorageDirectory().toString() + apppath + fileName + ".png";
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 3;

        Log.w("", srcPath);
        // Decoded at full size; a null result means the file is missing or unreadable, and only a
        // not-found toast follows.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);

        try {
            // The camera folder under external storage is created if absent; any error here is
            // ignored and surfaces when the output file is opened.
            File fileDCIM = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
            if (!fileDCIM.exists()) {
                fileDCIM.mkdir();
            }
        } catch (Exception ex) {

        }
        // 保存图片
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", fileName + ".jpg");
        if (bitmap != null) {
            FileOutputStream fos = null;
            try {
                // If the output can't be opened, the method logs and returns with no toast and no
                // Unity message.
                fos = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.w("cat", e.toString());
                return;
            }

            // 写入本地
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                Log.w("cat", e.toString());
            }
            try {
                fos.close();
            } catch (IOException e) {
                Log.w("cat", e.toString());
            }
            // The bitmap is freed once written, before the UI-thread step, which no longer needs
            // it.
            bitmap.recycle();

            // On the UI thread it asks the media scanner to index the new JPEG, sends Unity's
            // MyWorkFile object the name with a .png suffix as its key, and shows a saved toast.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Context context = MainActivity.GetContext();
                    String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + fileName + ".jpg";
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .parse("file://" + path)));
                    UnityPlayer.UnitySendMessage("MyWorkFile","ReceiveSavedPicKey",fileName+".png");
                    Toast.makeText(context,"照片已保存到相册",Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(activity,"没找到图片",Toast.LENGTH_SHORT).show();
        }
    }
    //******************************************
    //********调用Log接口***************************
    //******************************************
    public  static void Log(String str){
        // Logs at error level under a fixed tag.
        android.util.Log.e("[PicUtils]", str);
    }
}
