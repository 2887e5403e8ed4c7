/*
 * Carries one call toward the page. The method name, sequence number and argument list are
 * serialized under the Gson keys below, while the callback stays on the Java side.
 */
package com.soltevo.webmidi.score.core.invoke;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;
import com.soltevo.webmidi.score.interfaces.Callback;

import java.util.List;

public class InvokeIntent extends Jsonable {
    @SerializedName("method")
    private String   method;
    @SerializedName("seq")
    private int      seq;
    @SerializedName("args")
    private List<?>  args;
    /**
     * Transient, so Gson skips it. JsInvokeProxy fills it only for methods marked HasCallback.
     */
    private transient           Callback callback;

    public InvokeIntent setMethod(String method) {
        this.method = method;
        return this;
    }

    public InvokeIntent setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public InvokeIntent setArgs(List<?> args) {
        this.args = args;
        return this;
    }

    public InvokeIntent setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public Callback getCallback() {
        return callback;
    }
}
