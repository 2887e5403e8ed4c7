/*
 * Robolectric tests for the download-complete broadcast. A download is started through the app's
 * download manager wrapper, its id is read back from shared preferences, and the shadow request is
 * marked successful with an empty file at its destination. A complete broadcast carrying the
 * stored id must open the package installer on that file and reset the stored id to -1. A
 * broadcast with any other id must change nothing.
 */
package com.ixmebex.aipeilian.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.ixmebex.aipeilian.utils.SharedPreferenceUtils;
import com.ixmebex.aipeilian.utils.SysDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /* 系统下载开始并完成：下载管理器把文件写到目标位置 */
    private File finishedDownload() throws Exception {
        SysDownloadManager.getInstance().startDownload(app, "http://127.0.0.1/app.apk", "app.apk");
        // The stored id, or -1 when none was saved; the cast requires the wrapper to have saved an
        // Integer.
        int id = (Integer) SharedPreferenceUtils.get(app, "key_download_apk_id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(SysDownloadManager.getInstance().getDM(app)).getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(request.getDestination().getPath());
        // createNewFile returns false when the file already exists, so this also checks that the
        // destination was empty.
        assertTrue(file.createNewFile());
        return file;
    }

    private void sendComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so it must be drained before reading started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedDownloadCompleteInstallsAndClearsId() throws Exception {
        File file = finishedDownload();
        sendComplete((Integer) SharedPreferenceUtils.get(app, "key_download_apk_id", -1));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        assertEquals(-1, SharedPreferenceUtils.get(app, "key_download_apk_id", -1));
    }

    @Test
    public void otherDownloadIdDoesNothing() throws Exception {
        finishedDownload();
        int id = (Integer) SharedPreferenceUtils.get(app, "key_download_apk_id", -1);
        sendComplete(id + 1);

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(id, SharedPreferenceUtils.get(app, "key_download_apk_id", -1));
    }
}
