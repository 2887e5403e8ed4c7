/*
 * Static helpers that query and control the device through the activity last recorded by
 * AppActivityBase.getInstance. They launch other apps and the package installer, report storage,
 * memory, version, screen, network and Wi-Fi details, vibrate the device, and keep the screen
 * awake. Most methods get a system service from that activity or its application context and
 * return a plain value, so they need an AppActivityBase to have been created first. The wake lock
 * is the only mutable state kept between calls: keepScreenOn(true) creates and acquires it, and
 * keepScreenOn(false) releases it and drops it.
 */
package com.soltevo.framework.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    private static final String TAG = "AppUtils";

    public static final long DEFAULT_VIBRATE_TIME = 800; //设备振动的默认时间

    /**
     * Builds an explicit launcher intent for the given package and activity class, with the
     * new-task flag, and starts it from the recorded activity.
     */
    public static void runApp(String packageName, String appActivity) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.LAUNCHER");

        ComponentName cn = new ComponentName(packageName, appActivity);
        intent.setComponent(cn);

        AppActivityBase.getInstance().startActivity(intent);
    }

    /**
     * Result is in KiB, computed as block size times available blocks divided by 1024. For
     * example, 4096-byte blocks with 1,000,000 free give 4,000,000. It returns 0 when external
     * storage is not mounted.
     */
    public static int getAvailableSDCardBlocks() {
        long blockSizeInSDCard = 0;
        boolean sDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sDcardExist) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // return full available block spaces
            blockSizeInSDCard = blockSize * availCount / 1024;
        }
        return (int) blockSizeInSDCard;
    }

    /**
     * Uses the same KiB calculation, applied to the system root partition instead of external
     * storage.
     */
    public static int getAvailableSystemBlocks() {

        File path = Environment.getRootDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // return full available block spaces
        return (int) (blockSize * availableBlocks / 1024);
    }

    /**
     * 获取当前的应用程序名字
     */
    public static String getAppName() {
        Context context = AppActivityBase.getInstance();
        PackageManager packageManager = context.getPackageManager();
        String apkName = context.getPackageName();
        String appName = "";
        try {

            // loadLabel returns a CharSequence that is cast to String. If the own-package lookup
            // fails, the empty string set above is returned.
            appName = (String) packageManager.getApplicationInfo(apkName, 0).loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 获取当前的应用程序的版本号
     */
    public static String getVersionName() {
        Context context = AppActivityBase.getInstance();
        PackageManager pm = context.getPackageManager();
        String appPkgName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(appPkgName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        } finally {
            // Runs on both the normal return and the exception path, so every call requests a
            // garbage collection.
            System.gc();
        }
    }

    public static int getVersionCode() {
        int versionCode = 0;
        Context context = AppActivityBase.getInstance();
        PackageManager pm = context.getPackageManager();
        String appPkgName = context.getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(appPkgName, 0);
            // Gives 0 both for a null PackageInfo and when the lookup throws, since versionCode
            // keeps its initial 0.
            if (pi == null) {
                versionCode = 0;
            } else {
                versionCode = pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 默认震动
     */
    public static void vibrate() {
        // The returned activity is discarded here. The overload does the work with the default 800
        // ms.
        AppActivityBase.getInstance();
        vibrate(DEFAULT_VIBRATE_TIME);
    }

    public static void vibrate(long milliseconds) {
        AppActivityBase activity = AppActivityBase.getInstance();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public static String getAndroidId() {
        AppActivityBase activity = AppActivityBase.getInstance();
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the same value as getAndroidId.
     */
    public static String getDeviceId() {
        return getAndroidId();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Returns the amount of free internal storage on the device, in bytes.
     */
    public static double getAvailableInternalMemorySize() {
        // Measures the data partition. The long product of blocks and block size is widened to
        // double on return.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns the amount of free internal storage on the device, return value
     * is in kilobytes.
     */
    public static float getAvailableInternalMemoryByKB() {
        // Dividing by 1024.0 converts bytes to kilobytes in floating point, so fractions are kept
        // until the final cast to float.
        return (float) (getAvailableInternalMemorySize() / 1024.0);
    }

    /**
     * Returns the total amount of internal storage on the device, in bytes.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Uses the total block count instead of the available count, so the result does not change
        // as space is used.
        return totalBlocks * blockSize;
    }

    public static long getProcessUsedMemory() {
        AppActivityBase activity = AppActivityBase.getInstance();

        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});
        // Only this process's pid is requested, so index 0 is its entry. Total private dirty
        // memory is reported in kilobytes.
        return memoryInfoArray[0].getTotalPrivateDirty();
    }

    /**
     * Shared by every keepScreenOn call, and null whenever no lock is held.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Turning on builds the lock once and acquires it on each call. Turning off releases the lock
     * and clears the field, so the next on builds a new one. Turning off when no lock exists does
     * nothing.
     */
    @SuppressLint("Wakelock")
    public static void keepScreenOn(boolean on) {
        if (on) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) AppActivityBase.getInstance().getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        "==KeepScreenOn==");
                // One release ends it, however many times it was asked to stay on.
                sWakeLock.setReferenceCounted(false);
            }
            sWakeLock.acquire();
        } else {
            if (sWakeLock != null) {
                sWakeLock.release();
                sWakeLock = null;
            }
        }
    }

    /**
     * Returns the first non-loopback address found in interface enumeration order, which can be
     * IPv4 or IPv6. It returns "" if none is found or if listing the interfaces throws
     * SocketException.
     */
    @Deprecated
    public static String getLocalIpAddress() {
        String returnValue = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        returnValue = inetAddress.getHostAddress().toString();
                        return returnValue;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("ifo", ex.toString());
        }
        return returnValue;
    }

    public static String getIpAddress() {
        Context context = AppActivityBase.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return intToIp(ip);
    }

    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }

    public static String getLocalMacAddress() {
        Context context = AppActivityBase.getInstance().getApplicationContext();

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Returns "" when there is no connection info or it reports no MAC.
        if (info != null && info.getMacAddress() != null)
            return info.getMacAddress();
        else
            return "";
    }

    /**
     * Runs cat on the interface's sysfs address file with intfName inserted as given, then joins
     * every trimmed output line. It returns "" if nothing is read or the command throws
     * IOException.
     */
    public static String getMacAddressByInterface(String intfName) {
        String macAddress = "";
        try {
            String line;
            Process process = Runtime.getRuntime()
                    .exec("cat /sys/class/net/" + intfName + "/address");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            while ((line = input.readLine()) != null) {
                macAddress += line.trim();
            }

            input.close();
            return macAddress;
        } catch (IOException ex) {
            ex.printStackTrace();
            return macAddress;
        }
    }

    public static boolean isAppOnForeground() {
        Context context = AppActivityBase.getInstance();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);

        // Only the most recent task is requested. An empty list means there is no task to compare,
        // so the answer is false.
        if (task.size() == 0) {
            return false;
        }
        // The app counts as in the foreground when the top activity of that task belongs to this
        // app's own package.
        ComponentName cn = task.get(0).topActivity;
        String name = cn.getPackageName();
        if (name.equals(context.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

    public static String getNetworkTypeName() {
        ConnectivityManager connManager = (ConnectivityManager) AppActivityBase.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getTypeName();
        } else {
            return "UnknownNetwork";
        }
    }

    public static int getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) AppActivityBase.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getType();
        }
        // no network (ConnectivityManager.TYPE_NONE); 0 would be TYPE_MOBILE
        return -1;
    }

    public static int getNetworkSubtype() {
        ConnectivityManager connManager = (ConnectivityManager) AppActivityBase.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getSubtype();
        }
        // unknown network subtype
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    public static String getNetworkSubtypeName() {
        ConnectivityManager connManager = (ConnectivityManager) AppActivityBase.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getSubtypeName();
        } else {
            // unknown network SubtypeName
            return null;
        }
    }

    /**
     * Counts as connected when there is an active network and it reports isAvailable. isConnected
     * is not checked.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) AppActivityBase.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) AppActivityBase.getInstance()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * @return {screenWidth, screenHeight}
     */
    public static int[] getScreenWH() {
        // Gives the default display's size in pixels as reported by DisplayMetrics, width first
        // and height second.
        AppActivityBase context = AppActivityBase.getInstance();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);

        int screenWidth = metric.widthPixels; // 屏幕宽（像素，如：480px）
        int screenHeight = metric.heightPixels; // 屏幕高（像素，如：800p）

        return new int[]{screenWidth, screenHeight};
    }

    /**
     * whether this app is installed.
     *
     * @param packageName package name of app
     */
    public static boolean isApkInstalled(String packageName) {

        // A NameNotFoundException leaves info null, so a missing package gives false instead of an
        // error.
        PackageManager pm = AppActivityBase.getInstance().getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (info == null) { // 系统中不存在该应用
            return false;
        } else { // 存在该应用
            return true;
        }
    }

    public static void showImagePicker() {
        ImagePickerUtil.showSelectImageChooser(AppActivityBase.getInstance());
    }

    /**
     * Returns silently when the file is missing. Otherwise it opens the file with the
     * package-archive MIME type in a new task so the system installer handles it.
     */
    public static void installApk(String apkFilePath) {
        File apkFile = new File(apkFilePath);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        AppActivityBase.getInstance().startActivity(intent);
    }

    public static void disableKeyguard() {
        // Adds the dismiss-keyguard flag to the recorded activity's window. The flag stays in
        // place until it is cleared.
        AppActivityBase.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Reads language and country from the activity's current resource configuration, not
     * Locale.getDefault() as getDeviceLanguage does. The country can be an empty string.
     */
    public static String getDeviceBuildInfo() {
        Locale locale = AppActivityBase.getInstance().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("systemVersion", Build.VERSION.RELEASE);
            jsonObject.put("languageCode", language);
            jsonObject.put("countryCode", country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException only prints its error, so any fields already added are still returned.
        return jsonObject.toString();
    }

    public static String getWifiConnectedSSID() {
        Context context = AppActivityBase.getInstance().getApplicationContext();
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        if (info != null) {
            // Returned as WifiInfo reports it. "" is used only when there is no connection info at
            // all.
            return info.getSSID();
        }
        return "";
    }
}
