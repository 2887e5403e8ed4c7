package com.soltevo.webmidi.score.core.invoke;

import android.support.annotation.Nullable;
import android.util.Log;

import com.soltevo.webmidi.score.annotations.HasCallback;
import com.soltevo.webmidi.score.annotations.JsMethodName;
import com.soltevo.webmidi.score.core.JsonUtils;
import com.soltevo.webmidi.score.interfaces.Callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns calls on a JsInvoke-style interface into InvokeIntents, so the interface needs no
 * implementation class.
 */
public class JsInvokeProxy implements InvocationHandler {
    private static final String TAG = "JsInvokeProxy";

    private final INativeInvoke nativeInvoke;

    private JsInvokeProxy(INativeInvoke nativeInvoke) {
        this.nativeInvoke = nativeInvoke;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = getMethodName(method);
        Log.d(TAG, "invoke: " + methodName + " args:" + Arrays.toString(args));

        List<Object> argList;
        // A method with no parameters arrives with null args, and the intent then carries null
        // args rather than an empty list.
        if (args == null) {
            argList = null;
        } else {
            // Copied into an ArrayList because the Arrays.asList view cannot shrink and the
            // callback is taken out of it.
            argList = new ArrayList<>(Arrays.asList(args));
        }

        Type callbackResultType = getCallbackResultType(method);

        // The last argument is the caller's callback; the JSON result is parsed into the declared type
        Callback<String> callback;
        // A callback is made only for methods with HasCallback; for others any trailing Callback
        // argument stays in args.
        if (argList != null && callbackResultType != null) {
            // The caller's callback (the last parameter) is taken out of the args sent to the page
            // and kept for the result.
            Callback result = (Callback) argList.remove(argList.size() - 1);
            callback = json -> result.accept(JsonUtils.fromJson(json, callbackResultType));
        } else {
            callback = null;
        }


        nativeInvoke.nativeInvoke(new InvokeIntent()
                .setMethod(methodName)
                .setArgs(argList)
                .setCallback(callback));
        // Every proxied method returns null, so interface methods must be void.
        return null;
    }

    /**
     * tClass must be an interface, because Proxy only accepts interfaces.
     */
    public static <T> T newProxyInstance(INativeInvoke nativeInvoke, Class<T> tClass) {
        return tClass.cast(Proxy.newProxyInstance(tClass.getClassLoader(), new Class[]{tClass},
                new JsInvokeProxy(nativeInvoke)));
    }

    /**
     * JsMethodName lets the Java name differ from the JavaScript name, e.g. setVideoStatus is sent
     * as getVideoStatus.
     */
    private static String getMethodName(Method method) {
        return method.isAnnotationPresent(JsMethodName.class) ? method.getAnnotation(JsMethodName.class)
                .value() : method.getName();
    }

    /**
     * Null means the method expects no result from JavaScript.
     */
    @Nullable
    private static Class<?> getCallbackResultType(Method method) {
        return method.isAnnotationPresent(HasCallback.class) ? method.getAnnotation(HasCallback.class)
                .value() : null;
    }
}
