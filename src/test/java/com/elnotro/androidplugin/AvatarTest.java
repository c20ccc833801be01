/*
 * Drives the avatar flow as the game triggers it. MainActivity is asked for an avatar and starts
 * PicUtils, and PicUtils then launches the camera or the album and afterwards a crop. The tests
 * answer each launch with a result, as the system would, and check the file written and the
 * message sent to Unity. That message is read back from logs tagged "Unity" through
 * StartTest.unityMessages. Saving a finished picture to the album is covered as well.
 */
package com.elnotro.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The avatar from camera or album through PicUtils, and saving a photo to the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    /**
     * These are the four leading bytes expected in the avatar once PicUtils has handled the crop
     * result. The crop step writes the file with JPEG compression, so a match shows that PicUtils
     * rewrote the file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /**
     * Storage reports mounted for every test, and the activity that MainActivity starts on launch
     * is drained. After that, the next started activity is the one under test.
     */
    @Before
    public void launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).getNextStartedActivity(); // the intro video
    }

    /**
     * Writes a blank 300x300 picture at quality 90, standing in for what the camera or cropper
     * would write. Parent folders are created because the target folder may not exist yet.
     */
    private static void writePicture(File file, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
    }

    private static byte[] head(File file) throws IOException {
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
    }

    /**
     * Checks that MainActivity's last start was PicUtils, then runs PicUtils through setup with
     * that same intent so it receives the extras.
     */
    private PicUtils startPicUtils() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PicUtils.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PicUtils.class, intent).setup().get();
    }

    /**
     * Mode "1" with CAMERA granted goes straight to the camera. The photo path is the pictures
     * folder plus the file name and "_Cam". The crop reads that photo, asks for a 300-pixel width,
     * and writes to the bare name "me" in the app's external files folder. Results must come in
     * the order camera, then crop.
     */
    @Test
    public void cameraThenCropSavesAvatar() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.SettingAvaterFormMobile("Player", "OnAvatar", "me", "1");
        PicUtils picUtils = startPicUtils();

        ShadowActivity.IntentForResult camera = shadowOf(picUtils).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me_Cam").getPath(), shot.getPath());
        writePicture(new File(shot.getPath()), Bitmap.CompressFormat.JPEG);
        shadowOf(picUtils).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(picUtils).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(shot, crop.intent.getData());
        assertEquals(300, crop.intent.getIntExtra("outputX", 0));
        File avatar = new File(app.getExternalFilesDir(""), "me");
        assertEquals(Uri.fromFile(avatar), crop.intent.getParcelableExtra("output"));
        writePicture(avatar, Bitmap.CompressFormat.JPEG);
        shadowOf(picUtils).receiveResult(crop.intent, Activity.RESULT_OK, null);

        assertArrayEquals(PNG, head(avatar));
        assertEquals(List.of("Player.OnAvatar(eResult_Success)"), StartTest.unityMessages());
        assertTrue(picUtils.isFinishing());
    }

    /**
     * Mode "2" opens the album picker. A cancelled pick reports eResult_Failed and closes PicUtils
     * without starting a crop.
     */
    @Test
    public void cancelledAlbumSendsFailure() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.SettingAvaterFormMobile("Player", "OnAvatar", "me", "2");
        PicUtils picUtils = startPicUtils();
        ShadowActivity.IntentForResult album = shadowOf(picUtils).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.intent.getData());
        shadowOf(picUtils).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Player.OnAvatar(eResult_Failed)"), StartTest.unityMessages());
        assertTrue(picUtils.isFinishing());
    }

    /**
     * Without the camera permission, the call asks for it with code 1001 and waits. A grant
     * delivered to onRequestPermissionsResult starts PicUtils with the waiting arguments. A
     * refusal starts nothing and shows a toast. A null function name stops the call before any
     * request. Its log line is index 2 because two entries already precede it under that tag.
     */
    @Test
    public void permissionGrantStartsWaitingFlowAndRefusalWarns() {
        main.SettingAvaterFormMobile("Player", "OnAvatar", "me", "1");
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("me", startPicUtils().getIntent().getStringExtra("eParam_FileName"));

        main.SettingAvaterFormMobile("Player", "OnAvatar", "me", "1");
        shadowOf(app).getNextStartedActivity(); // the permission dialog
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("请在【设置】中开启权限", ShadowToast.getTextOfLatestToast());

        main.SettingAvaterFormMobile("Player", null, "me", "1");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("strFuncName = null", ShadowLog.getLogsForTag("[PicUtils]").get(2).msg);
    }

    /**
     * The source is the storage root plus the folder plus the name with ".png". Without a DCIM
     * folder, nothing reaches Unity and no toast appears. Saving is posted to the main looper, so
     * the looper is idled before checking.
     */
    @Test
    public void savePhotoToAlbum() throws IOException {
        writePicture(new File(Environment.getExternalStorageDirectory(), "game/work1.png"), Bitmap.CompressFormat.PNG);
        main.SavePhoto("/game/", "work1"); // no DCIM folder to save into
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), StartTest.unityMessages());
        assertNull(ShadowToast.getLatestToast());

        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        main.SavePhoto("/game/", "work1");
        shadowOf(Looper.getMainLooper()).idle();

        // The copy lands in DCIM/Camera under a .jpg name, even though the source is PNG. Only its
        // first byte is compared.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/work1.jpg");
        assertEquals((byte) 0xFF, head(saved)[0]);
        // The first broadcast asks the media scanner to index the saved file by its file URI, so
        // the album can list it.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + saved.getPath(), scan.getDataString());
        assertEquals(List.of("MyWorkFile.ReceiveSavedPicKey(work1.png)"), StartTest.unityMessages());
        assertEquals("照片已保存到相册", ShadowToast.getTextOfLatestToast());

        // No work2.png exists. This toast is checked without idling, so it comes from the call
        // itself and not from posted work.
        main.SavePhoto("/game/", "work2");
        assertEquals("没找到图片", ShadowToast.getTextOfLatestToast());
    }
}
