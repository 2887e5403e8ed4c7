/*
 * Robolectric tests for a WebScoreManager's bridge in both directions. Calls from Java into the
 * page are checked through the shadow WebView's last evaluated script. Messages from the page are
 * fed straight to the JsCallbackProxy's native_callback. The first test runs the real MainActivity
 * and checks results through the view's tag and the lines logged under "MusvgFragment". The second
 * builds a manager directly, with a proxy JsCallback that records which methods are called.
 */
package com.soltevo.webmidi.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.webkit.WebView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.webmidi.score.core.RawJson;
import com.soltevo.webmidi.score.core.callback.JsCallbackProxy;
import com.soltevo.webmidi.score.interfaces.JsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebScoreManagerTest {
    /**
     * Joins every message logged under "MusvgFragment", one per line, so an assertion can search
     * the whole log as one string.
     */
    private static String logs() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MusvgFragment")) b.append(item.msg).append('\n');
        return b.toString();
    }

    @Test
    public void scorePageInvokesJsAndReceivesCallbacks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The wrapper's inner view is cast to android.webkit.WebView because that is the class
        // Robolectric shadows, which records evaluated scripts and added JavaScript interfaces.
        WebView webView = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.lab_webview)).getView();
        ShadowWebView shadow = shadowOf(webView);
        // Reflection reads the field named webScoreManager from the fragment placed in fl_content,
        // so the test drives the same manager the screen uses.
        WebScoreManager manager = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(R.id.fl_content), "webScoreManager");

        // setTag serves as the result callback, so the test can see what value reaches it.
        manager.getJsInvoke().getTagCount(webView::setTag); // a callback that holds a view
        assertEquals("window.native_invoke('{\"method\":\"getTeacherStatus\",\"seq\":0,\"args\":[]}');",
                shadow.getLastEvaluatedJavascript());
        // Answering the evaluate callback with the string "3" must leave Integer 3 as the tag, so
        // the reply is parsed as an int before it reaches the callback.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        assertEquals(Integer.valueOf(3), webView.getTag());

        // A RawJson argument is embedded in args unquoted, while the plain string "s" is quoted.
        manager.getJsInvoke().sync("s", new RawJson("{\"a\":[1,2]}"));
        assertEquals("window.native_invoke('{\"method\":\"onSync\",\"seq\":0,\"args\":[\"s\",{\"a\":[1,2]}]}');",
                shadow.getLastEvaluatedJavascript());

        JsCallbackProxy page = (JsCallbackProxy) shadow.getJavascriptInterface("JsBridge");
        // obj is itself a JSON string; the assertion below expects it logged re-formatted with ":
        // " between key and value.
        page.native_callback("{\"type\":\"event\",\"name\":\"onNewRecord\",\"obj\":\"{\\\"score_id\\\":\\\"s1\\\",\\\"score\\\":{\\\"final\\\":88.5}}\"}");
        page.native_callback("{\"type\":\"sync\",\"method\":\"onCursorPosition\",\"obj\":\"7\"}");
        String logs = logs();
        assertTrue(logs, logs.contains("\"score_id\": \"s1\"") && logs.contains("\"final\": 88.5"));
        // A sync message is expected in the log twice: whole after "onSync:", and as its method
        // name with obj.
        assertTrue(logs, logs.contains("onSync: {\"type\":\"sync\"") && logs.contains("onCursorPosition: 7"));
        controller.destroy();
    }

    @Test
    public void syncStoppedWhenOnSyncReturnsTrueAndBadObjIgnored() throws Exception {
        List<String> calls = new ArrayList<>();
        JsCallback callback = (JsCallback) Proxy.newProxyInstance(JsCallback.class.getClassLoader(),
                new Class[]{JsCallback.class}, (p, m, args) -> {
                    calls.add(m.getName());
                    // Every call is recorded, and only onSync answers true.
                    return m.getName().equals("onSync") ? true : null;
                });
        JsCallbackProxy page = (JsCallbackProxy) new WebScoreManager((s, c) -> { }, callback).getJavascriptInterface();
        page.native_callback("{\"type\":\"sync\",\"method\":\"onCursorPosition\",\"obj\":\"7\"}");
        page.native_callback("{\"type\":\"event\",\"name\":\"onNewRecord\",\"obj\":\"{bad\"}");
        page.native_callback("{\"type\":\"event\",\"name\":\"onDocumentLoad\"}");
        page.native_callback("{\"type\":\"error\",\"message\":\"boom\",\"stack\":\"at score.js:1\"}");
        // onSync returning true stops the sync, so onCursorPosition is never called. The event
        // with unparsable obj reaches no method. The event with no obj still calls onDocumentLoad.
        // The error message calls nothing on the callback.
        assertEquals("[onSync, onDocumentLoad]", calls.toString());
    }
}
