/*
 * Wraps one JsBridge and hands its parts to the host. injectWebScoreJs installs a page function
 * that calls window.JsBridge.native_callback. So the object from getJavascriptInterface must first
 * be registered as a JavaScript interface under the name from getJavascriptInterfaceName. After
 * release, script calls through the bridge are dropped.
 */
package com.soltevo.webmidi.score;

import com.soltevo.webmidi.score.core.JsBridge;
import com.soltevo.webmidi.score.core.invoke.JsDelegate;
import com.soltevo.webmidi.score.interfaces.JsCallback;
import com.soltevo.webmidi.score.interfaces.JsInvoke;

public class WebScoreManager {
    private JsBridge jsBridge;

    public WebScoreManager(JsDelegate jsDelegate, JsCallback callback) {
        this.jsBridge = new JsBridge(jsDelegate, callback);
    }

    public String getJavascriptInterfaceName() {
        return JsBridge.JS_INJECTED_NAME;
    }

    public Object getJavascriptInterface() {
        return jsBridge.getJsCallbackProxy();
    }

    public JsBridge getJsBridge() {
        return jsBridge;
    }

    /**
     * 向 js 侧注入 native 回调
     */
    public void injectWebScoreJs() {
        jsBridge.injectJavaScriptCallback();
    }

    /**
     * 取消注册
     */
    public void release(){
        jsBridge.release();
    }

    /**
     * 获取JsInvoke 操作对象
     */
    public JsInvoke getJsInvoke() {
        return jsBridge.getJsInvoke();
    }
}
