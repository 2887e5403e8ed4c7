/*
 * Calls toward the page, which JsInvokeProxy turns into InvokeIntents. The proxy sends the
 * JsMethodName value, or the Java method name when that annotation is absent.
 */
package com.soltevo.webmidi.score.interfaces;

import com.soltevo.webmidi.score.annotations.HasCallback;
import com.soltevo.webmidi.score.annotations.JsMethodName;
import com.soltevo.webmidi.score.core.RawJson;
import com.soltevo.webmidi.score.interfaces.param.VideoState;

public interface JsInvoke {
    @JsMethodName("getVideoStatus")
    void setVideoStatus(VideoState videoState);

    /**
     * HasCallback makes the proxy remove the trailing callback from the args and parse the JSON
     * reply as an Integer.
     */
    @HasCallback(Integer.class)
    @JsMethodName("getTeacherStatus")
    void getTagCount(Callback<Integer> callback);


    /**
     * No HasCallback here, so the RawJson argument travels with the args like any other.
     */
    @JsMethodName("onSync")
    void sync(String json, RawJson callback);

    void loadScore(String data);

    void pushDataToBack(Object obj);

    void clearGraffiti();

    void setCursorPosition(int position);

    void showBoard(int isOpen);

    void showEraser(int isOpen);

    void showLabels();

    void hideLabels();
}
