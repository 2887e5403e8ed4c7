package com.ixmebex.aipeilian.utils;

import android.content.Context;

import java.io.File;

// SKELETON (compile only): issue 8 writes the real one
public class FileUtils {
    public static File getApkDownloadDir(Context context) {
        return null;
    }
}
