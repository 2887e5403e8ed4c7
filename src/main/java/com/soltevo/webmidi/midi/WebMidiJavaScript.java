/*
 * Bridge object handed to a WebView under the name in INJECTED_NAME. Each of its three
 * page-callable methods tags the raw string it receives with an event code and hands both to
 * WebMidiManager.onJsEvent, which parses and dispatches them. The CALLBACK_ constants name the
 * page functions that the manager calls back with its own scripts.
 */
package com.soltevo.webmidi.midi;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebMidiJavaScript {
    public static final String INJECTED_NAME = "Android";
    /**
     * Event codes matched by the switch in WebMidiManager.onJsEvent; any other value is only
     * logged there.
     */
    public static final int READY_EVENT = 1;
    public static final int SEND_EVENT = 2;
    public static final int CLEAR_EVENT = 3;
    public static final String CALLBACK_ON_RECEIVE_MIDI_MESSAGE = "_callback_receiveMIDIMessage";
    public static final String CALLBACK_ON_NOT_READY = "_callback_onNotReady";
    public static final String CALLBACK_ON_READY = "_callback_onReady";
    public static final String CALLBACK_ON_ADD_DESTINATION = "_callback_addDestination";
    public static final String CALLBACK_ON_ADD_SOURCE = "_callback_addSource";
    public static final String CALLBACK_ON_REMOVE_DESTINATION = "_callback_removeDestination";
    public static final String CALLBACK_ON_REMOVE_SOURCE = "_callback_removeSource";
    private static final String TAG = "WebMidiJavaScript";
    WebMidiManager manager;

    public WebMidiJavaScript(WebMidiManager manager) {
        this.manager = manager;
    }

    @JavascriptInterface
    public void onready(String param) {
        Log.w(TAG, "onready : param:" + param);
        manager.onJsEvent(READY_EVENT, param);
    }

    @JavascriptInterface
    public void send(String param) {
        manager.onJsEvent(SEND_EVENT, param);
    }

    @JavascriptInterface
    public void clear(String param) {
        Log.w(TAG, "clear: param:" + param);
        manager.onJsEvent(CLEAR_EVENT, param);
    }
}
