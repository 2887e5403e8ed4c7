// Stand-in for the page's JavaScript engine (a host part): Robolectric's WebView runs no script and
// keeps only the last one evaluated; this shadow also keeps every script in order, so a test reads
// what the native side told the page (e.g. the _callback_* calls of WebMidiManager).
package standin.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Nothing runs here, unlike Android's WebView, which evaluates the script.
        super.evaluateJavascript(script, callback);
    }
}
