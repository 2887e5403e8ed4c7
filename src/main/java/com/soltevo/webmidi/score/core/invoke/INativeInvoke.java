/*
 * Receives each InvokeIntent that JsInvokeProxy builds, for delivery to the page.
 */
package com.soltevo.webmidi.score.core.invoke;

public interface INativeInvoke {
    void nativeInvoke(InvokeIntent intent);
}
