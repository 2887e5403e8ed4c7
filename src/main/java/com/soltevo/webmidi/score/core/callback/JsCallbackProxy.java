/*
 * Turns event JSON posted by the page into reflective calls on the JsCallback given at creation.
 * The "type" field picks the route: an EventFilter on the JsCallback interface may veto the event
 * first. After that, event entries dispatch by "name", sync entries by "method", and error entries
 * are only logged. The named method gets either no argument or "obj" decoded to its single
 * parameter type.
 */
package com.soltevo.webmidi.score.core.callback;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.soltevo.webmidi.score.annotations.EventFilter;
import com.soltevo.webmidi.score.annotations.Filter;
import com.soltevo.webmidi.score.core.JsonUtils;
import com.soltevo.webmidi.score.interfaces.JsCallback;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsCallback 真正执行的代理
 */
public class JsCallbackProxy {
    private static final String TAG = "JsCallbackProxy";
    private static final String CONST_TYPE = "type";
    private static final String CONST_PARAM = "obj";

    private final JsCallback jsCallback;

    private JsCallbackProxy(JsCallback jsCallback) {
        this.jsCallback = jsCallback;
    }


    public static JsCallbackProxy of(JsCallback callback) {
        return new JsCallbackProxy(callback);
    }


    /**
     * An unknown or missing type, or a missing name or method field, throws out of this method,
     * since those reads come before the try.
     */
    @JavascriptInterface
    public void native_callback(String event) throws JSONException {
        Log.d(TAG, "native_callback: " + event);
        if (jsCallback == null) return;
        JSONObject object = new JSONObject(event);
        String typeString = object.getString(CONST_TYPE);
        String method = null;
        EventType type = EventType.of(typeString);

        // A filter returning true drops the event before dispatch; error events dropped this way
        // are never logged.
        if (filterByType(type, event)) return;
        switch (type) {
            case EVENT:
                // event 类型按 name 分发
                method = object.getString("name");
                break;
            case SYNC:
                method = object.getString("method");
                break;
            case ERROR:
                // message and stack are logged whatever their JSON type, plain strings included.
                Log.e(TAG, "native_callback: error: \nmessage: " + object.opt("message") + "\nstack:" + object.opt("stack"));
                break;
        }
        if (method == null) return;
        try {
            for (Method jsCallbackMethod : JsCallback.class.getMethods()) {
                // If JsCallback has overloads, only the first one getMethods returns with that
                // name is called. With no match, the event is silently ignored.
                if (jsCallbackMethod.getName().equals(method)) {
                    Class<?>[] paramTypes = jsCallbackMethod.getParameterTypes();
                    if (paramTypes.length == 0) {
                        jsCallbackMethod.invoke(jsCallback);
                    } else if (paramTypes.length == 1) {
                        // The obj field is read as text and decoded by JsonUtils.fromJson into the
                        // parameter's type; a failure there is caught and only logged.
                        Object param = JsonUtils.fromJson(object.getString(CONST_PARAM), paramTypes[0]);
                        jsCallbackMethod.invoke(jsCallback, param);
                    } else {
                        throw new RuntimeException("\u4e0d\u652f\u6301\u591a\u53c2\u6570\u56de\u8c03\uff01method:" + method);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "native_callback: unknown error!!!");
        }
    }

    private boolean filterByType(EventType type, String event) {
        if (JsCallback.class.isAnnotationPresent(EventFilter.class)) {
            EventFilter eventFilter = JsCallback.class.getAnnotation(EventFilter.class);
            Filter filter = null;
            for (Filter f : eventFilter.value()) {
                if (f.type() == type) {
                    filter = f;
                    break;
                }
            }
            if (filter == null) return false;
            // 使用method 过滤
            try {
                // The filter method must take exactly one String, the raw event JSON. If it is
                // missing or throws, the error is logged and the event goes through.
                Method method = JsCallback.class.getMethod(filter.method(), String.class);
                return (Boolean) method.invoke(jsCallback, event);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
