/*
 * Returns the apk folder under the app's external files directory, creating it and its parents on
 * first use; the mkdirs result is not checked, so the File is returned either way.
 */
package com.ixmebex.aipeilian.utils;

import android.content.Context;

import java.io.File;

/* 文件目录：更新安装包存放在应用的外部文件目录 apk 下 */
public class FileUtils {
    private static final String DIR_APK = "apk";

    public static File getApkDownloadDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), DIR_APK);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
