/*
 * Checks the web page that MainActivity shows through MusvgFragment. The tests cover loading the
 * URL stored under KEY_ENTRY_URL and attaching the Android and JsBridge JavaScript interfaces.
 * They also cover the scripts injected when a page title arrives, how the WebViewClient routes URL
 * loads, and which URL a fragment shows when restored from the back stack. The X5 WebView wraps a
 * platform WebView, reached through getView, whose shadow records loads, interfaces and clients.
 */
package com.ixmebex.aipeilian.ui.musvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.ixmebex.aipeilian.utils.SharedPreferenceUtils;
import com.soltevo.webmidi.midi.WebMidiJavaScript;
import com.soltevo.webmidi.score.core.callback.JsCallbackProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.webview.ShadowScriptWebView;

@RunWith(RobolectricTestRunner.class)
public class MusvgFragmentTest {
    @Test
    public void mainPageLoadsEntryUrlInjectsBridgesAndBackFinishes() {
        // The entry URL is stored before the activity is built, so the first load uses it rather
        // than the string resource used in the second test.
        SharedPreferenceUtils.put(App.context(), MainActivity.KEY_ENTRY_URL, "file:///sdcard/score.html");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.lab_webview);
        WebView webView = (WebView) x5.getView();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///sdcard/score.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof WebMidiJavaScript);
        assertTrue(shadow.getJavascriptInterface("JsBridge") instanceof JsCallbackProxy);

        // Cleared so that indices 0 and 1 hold only what the title callback injects: first the
        // script defining navigator.requestMIDIAccess, then the window.native_callback function.
        ShadowScriptWebView.scripts.clear();
        shadow.getWebChromeClient().onReceivedTitle(webView, "score");
        assertTrue(ShadowScriptWebView.scripts.get(0).contains("navigator.requestMIDIAccess"));
        assertTrue(ShadowScriptWebView.scripts.get(1).startsWith("window.native_callback = function"));

        // A true result means the client handles the URL itself: another origin and the back
        // scheme are intercepted, while a file URL loads in the WebView; the back scheme's finish
        // is queued and runs only after idle.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/")); // another origin
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///sdcard/next.html"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "xyz:back"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void pageBackFromTheStackLoadsItsOwnUrl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // A fragment for another URL is pushed and then popped, and the fragment that reappears
        // must reload its own URL, here the entry_url resource because no preference is set.
        fm.beginTransaction().replace(R.id.fl_content, MusvgFragment.newInstance("http://127.0.0.1:8080/other"))
                .addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        WebView webView = (WebView) ((com.tencent.smtt.sdk.WebView) controller.get().findViewById(R.id.lab_webview)).getView();
        assertEquals(controller.get().getString(R.string.entry_url), shadowOf(webView).getLastLoadedUrl());
        controller.destroy();
    }
}
