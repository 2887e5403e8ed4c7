package com.ixmebex.aipeilian.utils;

import android.app.DownloadManager;
import android.content.Context;

import java.io.File;

// SKELETON (compile only): issue 8 writes the real one
public class SysDownloadManager {
    private static final SysDownloadManager instance = new SysDownloadManager();

    public static SysDownloadManager getInstance() {
        return instance;
    }

    public void startDownload(Context context, String url, String saveName) {
    }

    public int getDownloadStatus(Context context, long id) {
        return -1;
    }

    public DownloadManager getDM(Context context) {
        return null;
    }

    public String getLocalUrl(Context context, long id) {
        return null;
    }

    public void installApk(Context context, File file) {
    }
}
