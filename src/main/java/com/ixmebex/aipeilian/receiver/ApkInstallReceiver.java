/*
 * Reacts to the system download-complete broadcast by installing a downloaded package. It matches
 * the broadcast's download id against the id saved under "key_download_apk_id" and looks up the
 * download's local file URI through SysDownloadManager. It then clears the saved id and hands the
 * file to the installer if it is an existing regular file.
 */
package com.ixmebex.aipeilian.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixmebex.aipeilian.utils.SharedPreferenceUtils;
import com.ixmebex.aipeilian.utils.SysDownloadManager;

import java.io.File;

public class ApkInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            long downloadId = (Integer) SharedPreferenceUtils.get(context, "key_download_apk_id", -1);
            if (downloadApkId == downloadId) {
                //判断是否为本应用下载的安装包
                String localUrl = SysDownloadManager.getInstance().getLocalUrl(context, downloadApkId);
                if (!TextUtils.isEmpty(localUrl)) {
                    // Resetting the stored id to -1 means a later broadcast carrying this download
                    // id no longer matches it.
                    SharedPreferenceUtils.put(context, "key_download_apk_id", -1);
                    File file = new File(Uri.parse(localUrl).getPath());
                    if (file.exists() && file.isFile()) {
                        SysDownloadManager.getInstance().installApk(context, file);                        }
                }
            }
        }
    }
}
