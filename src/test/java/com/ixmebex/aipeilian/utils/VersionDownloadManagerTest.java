/*
 * Tests VersionDownloadManager against a local HttpServer that serves /app.apk. Replacing the
 * AsyncTask executor makes each download run synchronously on the calling thread, which leaves
 * progress updates and the result queued on the main looper in order. The runTask helper steps
 * through that queue one task at a time and records the title of each new notification with id
 * 10001. A successful download ends by starting an install intent for the saved file, while a
 * failure shows the error toast and starts nothing.
 */
package com.ixmebex.aipeilian.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixmebex.aipeilian.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VersionDownloadManagerTest {
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() {
        // A plain started activity gives the manager a context for toasts, notifications and the
        // install intent.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 下载在调用线程上跑完，进度和结果按序留在主线程队列里
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free loopback port; the returned URL uses the port that
        // was actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", ex -> {
            // The declared length equals the body size, so the client knows the total it needs to
            // compute a percentage.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    /* runTask 后逐个执行主线程任务，记下每个新发出的进度通知的标题 */
    private List<String> runTask(String url) {
        assertTrue(new VersionDownloadManager(activity).runTask(url, "app.apk"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> titles = new ArrayList<>();
        Notification last = null;
        // Stepping one task at a time, instead of one idle, lets each intermediate notification be
        // read before the next update replaces it; a title is recorded only when the notification
        // object differs from the previous one.
        while (!looper.isIdle()) {
            looper.runOneTask();
            Notification n = shadowOf(nm).getNotification(10001);
            if (n != null && n != last) {
                titles.add(n.extras.getString(Notification.EXTRA_TITLE));
            }
            last = n;
        }
        return titles;
    }

    @Test
    public void runTaskDownloadsWithProgressAndInstalls() throws Exception {
        byte[] apk = new byte[3000];
        // A nonzero first byte makes the byte comparison below show that the served content, not
        // just a file of the right size, was saved.
        apk[0] = 'P';
        List<String> titles = runTask(serve(apk));

        assertEquals(activity.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
        // The last title must show 100% once all 3000 bytes are read.
        assertEquals("下载中...100%", titles.get(titles.size() - 1));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(install.getData().getPath());
        // The install intent's URI must point into the APK download directory at a file whose
        // bytes equal the served body.
        assertEquals(FileUtils.getApkDownloadDir(activity), saved.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void secondRunTaskDownloadsAgain() throws Exception {
        VersionDownloadManager manager = new VersionDownloadManager(activity);
        String url = serve(new byte[100]);
        // The same manager and URL are used twice, and each run must end with its own install
        // intent, so a finished download does not prevent the next one.
        for (int i = 0; i < 2; i++) {
            assertTrue(manager.runTask(url, "app.apk"));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void progressNotifiedOnlyWhenPercentChanges() throws Exception {
        // 1 MB 按 10 KB 读至少 103 次，百分比只有 0..100，必有重复
        List<String> titles = runTask(serve(new byte[1 << 20]));

        // Equal sizes for the list and the set mean no title repeats, so a notification goes out
        // only when the whole percent changes, not on every read.
        assertEquals(titles.size(), new HashSet<>(titles).size());
        assertEquals("下载中...100%", titles.get(titles.size() - 1));
    }

    @Test
    public void unreachableUrlShowsErrorAndDoesNotInstall() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a loopback port with no listener, so
        // the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        runTask("http://127.0.0.1:" + port + "/app.apk");

        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyUrlOrNullNameRefused() {
        VersionDownloadManager manager = new VersionDownloadManager(activity);
        // An empty URL or a null name makes runTask return false before any toast is shown.
        assertFalse(manager.runTask("", "app.apk"));
        assertFalse(manager.runTask("http://127.0.0.1/app.apk", null));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
