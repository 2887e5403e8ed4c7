/*
 * Tests AppUtils and DeviceUuidFactory through a running AppActivityBase. The qualifiers fix a
 * zh-CN locale and a 360x640 dp xhdpi screen, and native graphics mode lets Bitmaps really be
 * encoded and decoded. The image tests share one flow: showImagePicker starts a chooser wrapping
 * ACTION_GET_CONTENT, and the picked URI comes back as the chooser's result. After a 500 ms delay
 * the activity then either requests a crop or writes the image straight to personal_img.jpg in the
 * cache directory.
 */
package com.soltevo.framework.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class AppActivityBaseTest {
    private AppActivityBase activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivityBase.class).setup().get();
        // The shadow records activities started for a result and delivers results back to the
        // activity.
        shadow = shadowOf(activity);
    }

    @Test
    public void appUtilsAnswerThroughRunningActivity() throws Exception {
        // AppUtils answers through the running activity, so start must have created it before any
        // of these calls.
        assertEquals("AI陪练", AppUtils.getAppName());
        assertEquals("1.0", AppUtils.getVersionName());
        assertEquals(1, AppUtils.getVersionCode());
        ShadowBuild.setModel("X1");
        JSONObject info = new JSONObject(AppUtils.getDeviceBuildInfo());
        assertEquals("X1", AppUtils.getDeviceModel());
        assertEquals("X1", info.getString("model"));
        // The language and country codes come from the zh-rCN qualifier in the Config.
        assertEquals("zh", info.getString("languageCode"));
        assertEquals("CN", info.getString("countryCode"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, AppUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, AppUtils.getNetworkType()); // none, not TYPE_MOBILE
        int[] wh = AppUtils.getScreenWH();
        // At xhdpi one dp is two pixels, so 360x640 dp gives 720x1280 pixels.
        assertEquals(720, wh[0]);
        assertEquals(1280, wh[1]);
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.tuner";
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(AppUtils.isApkInstalled("org.example.tuner"));
        assertFalse(AppUtils.isApkInstalled("org.example.none"));
        AppUtils.keepScreenOn(true);
        // After two calls with true, a single call with false must leave the latest wake lock
        // released.
        AppUtils.keepScreenOn(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppUtils.keepScreenOn(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        AppUtils.vibrate();
        // vibrate must use DEFAULT_VIBRATE_TIME as the vibration length.
        assertEquals(AppUtils.DEFAULT_VIBRATE_TIME, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void pickedLargeImageIsCroppedThenSaved() throws Exception {
        // An 800x600 picture leads to a crop request for 598 pixels of output width, and the saved
        // file takes the width of the 598x598 bitmap returned as the crop's data.
        Intent crop = pickAndWaitForCrop(800, 600);
        assertEquals(598, crop.getIntExtra("outputX", 0));
        shadow.receiveResult(crop, Activity.RESULT_OK, cropped());
        assertEquals(598, savedWidth());
    }

    @Test
    public void smallSquareImageIsSavedWithoutCrop() throws Exception {
        // A 100x100 image produces no crop request after the delay and is saved at its own width.
        assertNull(pickAndWaitForCrop(100, 100));
        assertEquals(100, savedWidth());
    }

    @Test
    public void pickedFileImageIsSaved() throws Exception {
        AppUtils.showImagePicker();
        // A picker result that carries no data URI must save nothing.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()); // no image
        assertFalse(saved().exists());
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both a file URI and a bare path parsed as a URI are read and saved at 64 pixels wide;
        // the first saved file is deleted so that the second save is really checked.
        assertNull(pickAndWaitForCrop(Uri.fromFile(picked)));
        assertEquals(64, savedWidth());
        assertTrue(saved().delete());
        assertNull(pickAndWaitForCrop(Uri.parse(picked.getPath()))); // a path without a scheme
        assertEquals(64, savedWidth());
    }

    @Test
    public void cancelledCropSavesNothing() {
        // Cancelling the crop saves nothing, even though the result still carries a bitmap.
        shadow.receiveResult(pickAndWaitForCrop(600, 600), Activity.RESULT_CANCELED, cropped());
        assertFalse(saved().exists());
    }

    @Test
    public void deviceIdsAreReadOnceAndStored() {
        // READ_PHONE_STATE is granted so the factory can read the device id from TelephonyManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("866123456789012");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e6b5a40");
        DeviceUuidFactory first = new DeviceUuidFactory(activity);
        // The id changes only after the first factory has run, yet the second factory returns the
        // first id, and device_id.xml holds the values read first; stored values therefore win
        // over fresh reads.
        shadowOf(tm).setDeviceId("866000000000000");
        DeviceUuidFactory second = new DeviceUuidFactory(activity);
        assertEquals("866123456789012", second.getDeviceId());
        assertEquals(first.getAndroidId(), second.getAndroidId());
        SharedPreferences prefs = activity.getSharedPreferences("device_id.xml", 0);
        assertEquals("866123456789012", prefs.getString("device_id", null));
        assertEquals("3f2a9c1d7e6b5a40", prefs.getString("android_id", null));
    }

    /** Picks a w x h image through the chooser; returns the crop request made after the delay, or null. */
    private Intent pickAndWaitForCrop(int w, int h) {
        // Encodes a w x h bitmap as PNG and registers it behind a content URI, so the activity's
        // content resolver can open it as the picked image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        return pickAndWaitForCrop(image);
    }

    private Intent pickAndWaitForCrop(Uri image) {
        AppUtils.showImagePicker();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        // Idling 499 ms and then 1 ms shows that nothing starts before 500 ms have passed and the
        // crop request starts exactly at 500 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadow.getNextStartedActivityForResult());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        return crop == null ? null : crop.intent;
    }

    /**
     * Result data standing for the crop app's output: a 598x598 bitmap under the data extra.
     */
    private static Intent cropped() {
        return new Intent().putExtra("data", Bitmap.createBitmap(598, 598, Bitmap.Config.ARGB_8888));
    }

    /**
     * The file the activity writes a picked or cropped image to; tests check its existence and
     * width.
     */
    private File saved() {
        return new File(activity.getCacheDir(), "personal_img.jpg");
    }

    /**
     * Decodes the saved file and returns its pixel width, the one property the image tests
     * compare.
     */
    private int savedWidth() throws Exception {
        try (FileInputStream in = new FileInputStream(saved())) {
            return BitmapFactory.decodeStream(in).getWidth();
        }
    }
}
