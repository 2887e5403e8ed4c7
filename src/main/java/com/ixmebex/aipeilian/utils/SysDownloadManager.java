/*
 * Wraps the system DownloadManager for APK files. startDownload queues a download into the apk
 * folder from FileUtils and saves the returned id under KEY_DOWNLOAD_APK_ID. The status and
 * local-URI lookups each query a single download by id. installApk opens a view intent for a file
 * with the APK MIME type.
 */
package com.ixmebex.aipeilian.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/* 系统下载：安装包交给 DownloadManager 下载，下载 id 存入设置，下载完成后由 ApkInstallReceiver 安装 */
public class SysDownloadManager {
    private static final String KEY_DOWNLOAD_APK_ID = "key_download_apk_id";
    private static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Eagerly created single instance; the class keeps no per-call state besides the system
     * service.
     */
    private static final SysDownloadManager instance = new SysDownloadManager();

    public static SysDownloadManager getInstance() {
        return instance;
    }

    public void startDownload(Context context, String url, String saveName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(MIME_APK);
        // The file name is taken as given inside the apk folder.
        request.setDestinationUri(Uri.fromFile(new File(FileUtils.getApkDownloadDir(context), saveName)));
        long id = getDM(context).enqueue(request);
        // Stored as an int, so reading it back through SharedPreferenceUtils needs an Integer
        // default.
        SharedPreferenceUtils.put(context, KEY_DOWNLOAD_APK_ID, (int) id);
    }

    public int getDownloadStatus(Context context, long id) {
        // try-with-resources closes the cursor on every path, and a null cursor is simply not
        // closed.
        try (Cursor cursor = query(context, id)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        // -1 when no row matches the id; it is none of the DownloadManager status values.
        return -1;
    }

    private Cursor query(Context context, long id) {
        return getDM(context).query(new DownloadManager.Query().setFilterById(id));
    }

    public DownloadManager getDM(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public String getLocalUrl(Context context, long id) {
        try (Cursor cursor = query(context, id)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            }
        }
        // null when the id has no row.
        return null;
    }

    public void installApk(Context context, File file) {
        Intent intent = new Intent();
        // NEW_TASK lets this be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + file.toString()), MIME_APK);
        context.startActivity(intent);
    }
}
