/*
 * Carries calls both ways between native code and a page's JavaScript through a JsDelegate. The
 * JsInvoke proxy is created with this bridge as its INativeInvoke, and nativeInvoke hands an
 * intent's JSON to window.native_invoke. Page events come back through window.native_callback,
 * which injectJavaScriptCallback defines to forward to the object registered as window.JsBridge.
 * After release the delegate is null, so every later script is silently dropped.
 */
package com.soltevo.webmidi.score.core;

import android.util.Log;

import com.soltevo.webmidi.score.core.callback.JsCallbackProxy;
import com.soltevo.webmidi.score.core.invoke.INativeInvoke;
import com.soltevo.webmidi.score.core.invoke.InvokeIntent;
import com.soltevo.webmidi.score.core.invoke.JsDelegate;
import com.soltevo.webmidi.score.core.invoke.JsInvokeProxy;
import com.soltevo.webmidi.score.interfaces.Callback;
import com.soltevo.webmidi.score.interfaces.JsCallback;
import com.soltevo.webmidi.score.interfaces.JsInvoke;

public class JsBridge implements INativeInvoke {
    /**
     * The host registers the callback proxy under this name, and the injected script reaches it as
     * window.JsBridge.
     */
    public static final String JS_INJECTED_NAME = "JsBridge";
    private static final String JS_NATIVE_INVOKE = "window.native_invoke";
    private static final String TAG = "JsBridge";
    private JsDelegate jsDelegate;
    private JsCallbackProxy jsCallbackProxy;
    private JsInvoke jsInvoke;

    public JsBridge(JsDelegate jsDelegate, JsCallback callback){
        this.jsDelegate = jsDelegate;
        this.jsCallbackProxy = JsCallbackProxy.of(callback);
        this.jsInvoke = JsInvokeProxy.newProxyInstance(this, JsInvoke.class);
    }

    public JsInvoke getJsInvoke() {
        return jsInvoke;
    }

    public JsCallbackProxy getJsCallbackProxy() {
        return jsCallbackProxy;
    }

    @Override
    public void nativeInvoke(InvokeIntent intent) {
        Log.d(TAG, "nativeInvoke: " + intent.toJsonString());
        // 转义后放入 js 单引号字符串，保证 js 侧拿到原样的 json
        String json = intent.toJsonString().replace("\\", "\\\\").replace("'", "\\'");
        // Example: JSON {"t":"it's"} is sent as window.native_invoke('{"t":"it\'s"}'). Backslashes
        // are doubled first so the ones added for quotes aren't doubled again.
        evaluateJavascript(JS_NATIVE_INVOKE + "('" + json + "');", intent.getCallback());
    }

    public void injectJavaScriptCallback() {
        // 需要把native侧定义的callback 注册给js侧调用
        StringBuilder builder = new StringBuilder();
        builder.append("window.native_callback = function(data) {\n");
        builder.append("        window."+JS_INJECTED_NAME+".native_callback(data);\n");
        builder.append("    }");
        evaluateJavascript(builder.toString());
    }

    public void release(){
        // Clears the page hook before the delegate is dropped, because a script can only be sent
        // while the delegate is still set.
        evaluateJavascript("window.native_callback = null;");
        this.jsDelegate = null;
        this.jsCallbackProxy = null;
    }

    private void evaluateJavascript(String script, Callback callback) {
        // Read once into a local, so the null check and the call see the same value even if
        // release runs meanwhile.
        JsDelegate jsDelegate = this.jsDelegate;
        if (jsDelegate != null) {
            jsDelegate.evaluateJavascript(script, callback);
        }
    }

    private void evaluateJavascript(String script) {
        JsDelegate jsDelegate = this.jsDelegate;
        if (jsDelegate != null) {
            jsDelegate.evaluateJavascript(script, null);
        }
    }
}
