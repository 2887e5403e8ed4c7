/*
 * Abstraction for evaluating a JavaScript string, with a callback for its outcome.
 */
package com.soltevo.webmidi.score.core.invoke;

import com.soltevo.webmidi.score.interfaces.Callback;

public interface JsDelegate {
    void evaluateJavascript(String data, Callback callback);
}
