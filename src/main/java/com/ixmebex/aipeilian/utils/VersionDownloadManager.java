/*
 * Downloads an APK over HTTP on a background AsyncTask, shows its progress as an ongoing
 * notification, and hands the finished file to SysDownloadManager for installation. runTask checks
 * and stores the URL and save name, then creates a DownloadTask or reuses the current one. The
 * task writes the response body to a fixed file name in the APK download directory and publishes
 * percent values, which notifyDownloadProgress turns into a notification. When the task ends,
 * onPostExecute removes that notification and installs only if the bytes on disk match the
 * reported content length. startSysDownload is a second path that goes through the system download
 * manager, using a download id kept in shared preferences.
 */
package com.ixmebex.aipeilian.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixmebex.aipeilian.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionDownloadManager {
    private static final String TAG = "VersionDownloadManager";

    /**
     * Used as the id of the notification channel created on Android O and later, and also set on
     * the compat builder for older versions.
     */
    private static final String CHANNEL_ID = "com.ixmebex.aipeilian";
    private static final String CHANNEL_NAME = "小叶子爱练琴";

    private Context context;
    private String downloadUrl;
    private String saveName;
    /**
     * Last percent shown in the notification. It starts at 0, so a published 0 is skipped as a
     * repeat.
     */
    private int progress;

    private DownloadTask downloadTask;
    private NotificationManager notificationManager;

    /**
     * One fixed id, so each progress update replaces the same notification and onPostExecute can
     * cancel it by id.
     */
    private static final int ID_TYPE_PROGRESS = 10001;
    /**
     * 10 KiB, used both for the buffered streams and as the read chunk size in download.
     */
    private final static int NET_FILE_BUFFER_SIZE = 10 * 1024;

    public VersionDownloadManager(Context context) {
        this.context = context;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Returns false without starting anything when the URL is null or empty, or when saveName is
     * null. The URL field is stored before the saveName check, so it stays set even on that false
     * return. An empty saveName is accepted.
     */
    public boolean runTask(String downloadUrl, String saveName) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }

        this.downloadUrl = downloadUrl;
        if (saveName == null) {
            return false;
        }

        this.saveName = saveName;
        Log.d(TAG, "download url" + downloadUrl);

        // The task path writes to its own fixed file name, so saveName is read only by
        // startSysDownload.
        startTaskDownload(downloadUrl);
        return true;
    }

    /**
     * Decides from the stored id and the system status whether to enqueue a new download:
     * successful entries are removed and downloaded again, failed ones are retried, and running or
     * paused ones are left alone. Any other status, such as pending, does nothing.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void startSysDownload() {
        if (!checkDownloadState(context)) {
            return;
        }

        // -1 is the default when no earlier download id has been saved under this key, and it
        // leads straight to a fresh download.
        int downloadId = (int) SharedPreferenceUtils.get(context, "key_download_apk_id", -1);
        SysDownloadManager downloadMgr = SysDownloadManager.getInstance();

        if (downloadId != -1) {
            int status = downloadMgr.getDownloadStatus(context, downloadId);

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    downloadMgr.getDM(context).remove(downloadId);
                    // 重新下载
                    downloadMgr.startDownload(context, downloadUrl, saveName);
                    break;
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_FAILED:
                    downloadMgr.startDownload(context, downloadUrl, saveName);
                    break;
            }
        } else {
            downloadMgr.startDownload(context, downloadUrl, saveName);
        }
    }

    /**
     * Returns true for the default or enabled state of the system downloads provider, and false
     * for the three disabled states. It also returns false when the lookup throws, for example
     * when that package is not installed, because the exception is only printed.
     */
    private boolean checkDownloadState(Context context) {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

            switch (state) {
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                    return false;
                default:
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void startTaskDownload(String url) {
        // A task runs once, so a finished one is replaced as a cancelled one is.
        if (downloadTask == null || downloadTask.isCancelled()
                || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            downloadTask = new DownloadTask();
        }

        // A task just created is PENDING and gets executed. If one is still running, a second
        // runTask does nothing here, yet runTask still returns true.
        if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        downloadTask.execute(url);
    }

    /**
     * Its result is 1 after a completed write and -1 when no URL is given or any exception occurs.
     * onPostExecute treats anything at or below zero as a failure.
     */
    class DownloadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Set from the Content-Length header in download; it is compared with the file length
         * before installing.
         */
        private long fileSize;
        private File file;

        @Override
        protected void onPreExecute() {
            if (file != null && file.exists()) {
                file.delete();
            }
            fileSize = 0;
            try {
                ((Activity) context).runOnUiThread(() -> {
                    Toast.makeText(context, R.string.download_start, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(String... url) {
            // Produces the same -1 as a network failure, so the user sees the error toast.
            if (url == null || url.length == 0) {
                return -1;
            }

            return download(url[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The progress notification is removed before the result is checked, so it disappears
            // on success and on failure alike.
            if (notificationManager != null) {
                notificationManager.cancel(ID_TYPE_PROGRESS);
            }

            if (result <= 0) {
                Toast.makeText(context, R.string.download_error, Toast.LENGTH_LONG).show();
                return;
            }

            if (file == null || !file.exists()) {
                return;
            }

            // Installs only when the byte count written equals the reported length. If the server
            // sends no length, getContentLength gives -1 and this never matches, so nothing is
            // installed.
            if (fileSize == file.length()) {
                SysDownloadManager.getInstance().installApk(context, file);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "ProgressUpdate: " + values[0]);
            // 显示通知
            notifyDownloadProgress(values[0]);
        }

        /**
         * Opens the connection, records the reported length, and streams the body into
         * AI-PeiLian.apk in the APK download directory. The file is truncated first because append
         * is false. The finally block disconnects and closes the streams on both the success and
         * the failure path.
         */
        public int download(String url) {
            HttpURLConnection connection = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                fileSize = connection.getContentLength();
                InputStream is = connection.getInputStream();

                String path = FileUtils.getApkDownloadDir(context).getAbsolutePath();
                file = new File(path, "AI-PeiLian.apk");
                bis = new BufferedInputStream(is, NET_FILE_BUFFER_SIZE);
                fos = new FileOutputStream(file, false);
                bos = new BufferedOutputStream(fos, NET_FILE_BUFFER_SIZE);

                byte[] buffer = new byte[NET_FILE_BUFFER_SIZE];
                int readCount = 0;
                int curSize = 0;
                while ((readCount = bis.read(buffer)) != -1) {
                    // 写数据
                    bos.write(buffer, 0, readCount);
                    // The running byte count feeds the percent. For example, with fileSize
                    // 2,000,000 and curSize 1,000,000 the float ratio is 0.5, giving 50. Integer
                    // division would have stayed at 0 until the end.
                    curSize += readCount;
                    // 更新进度
                    publishProgress((int) (((float) curSize / fileSize) * 100));
                }

                // Pushes the last partly filled buffer to the file before the method reports
                // success.
                bos.flush();

                return 1;
            } catch (Exception e) {
                Log.d(TAG, "Download Error: " + e.getMessage());
                e.printStackTrace();
                return -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    // Closing bos also closes fos beneath it. The later fos.close call then has no
                    // effect, since closing an already closed FileOutputStream does nothing.
                    if (bos != null) {
                        bos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads come in 10 KiB chunks, so many reads map to the same percent. For example, a 2 MB file
     * gives about 200 reads but at most about 100 distinct updates, and the early return drops the
     * repeats.
     */
    private void notifyDownloadProgress(int progress) {
        if (this.progress == progress) {
            return;
        }
        this.progress = progress;

        Notification notification;
        // Creating a channel whose id already exists does not add a second one, so this call can
        // safely repeat on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context);
            // Ongoing and not auto-cancelled, so the notification stays until onPostExecute
            // cancels it. The bar uses a fixed maximum of 100 to match the percent.
            builder.setChannelId(CHANNEL_ID)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("下载中..." + progress + "%")
                    .setProgress(100, progress, false);
            notification = builder.build();
        } else {
            // This branch runs only below Android O, where the channel id set on the builder has
            // no effect.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setChannelId(CHANNEL_ID)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("下载中..." + progress + "%")
                    // 显示进度条
                    .setProgress(100, progress, false);
            notification = builder.build();
        }

        if (notificationManager != null) {
            notificationManager.notify(ID_TYPE_PROGRESS, notification);
        }
    }
}
