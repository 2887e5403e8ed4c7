/*
 * Connects a web page's MIDI API to the app's MIDI hardware and to a virtual sound player. Page
 * messages arrive either through WebMidiJavaScript or as text on a loopback WebSocket, then go
 * through onJsEvent to onSend. onSend routes them by output port: port 0 goes to the virtual
 * player, any other port to the attached device, and three-byte messages are timed through a
 * per-target queue. Device input flows the other way: the raw-data listener feeds WebMidiParser,
 * whose listener turns each message into a page callback run through the registered
 * WebMidiEventListener. The page must report ready first; until then device input is dropped, and
 * stop() clears that flag again.
 */
package com.soltevo.webmidi.midi;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.soltevo.midi_utils.VirtualMidiSoundPlayer;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.DeviceInfo;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;
import com.soltevo.midicore.internal.BaseConnectionMgr;
import com.soltevo.midicore.internal.Connection;
import com.soltevo.midicore.internal.ConnectionEventListener;
import com.soltevo.webmidi.midi.queue.DoubleBufferQueue;
import com.soltevo.webmidi.midi.queue.MidiData;
import com.soltevo.webmidi.midi.queue.MidiRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebMidiManager {

    private static final String INJECTED_JS = "WebMIDIAPIPolyfill.js";
    private static final String WEBSOCKET_END_POINT = "/midi";
    private static final long DEFAULT_MIDI_BUFF_TIME = 0;
    /**
     * The WebSocket server listens on this port, bound to the loopback address in
     * initWebsocketServer.
     */
    private static final int WEBSOCKET_PORT = 7788;
    /**
     * JSON key read in onSend to choose the target; when it is missing the index stays 0 and the
     * message goes to the virtual player.
     */
    private static final String OUTPUT_PORT_INDEX_DESC = "outputPortIndex";

    private final String TAG = "WebMidiManager";

    /**
     * Fixed IDs put into the info objects announced to the page for the attached device, which
     * deviceConnected always places at source and destination index 1.
     */
    private static final int DEVICE_SOURCE_FIXED_ID = 123456;
    private static final int DEVICE_DEST_FIXED_ID = 654321;
    private static final int DEVICE_DEFAULT_SOURCE_INDEX = 1;
    private static final int DEVICE_DEFAULT_DEST_INDEX = 1;

    /**
     * Virtual-device counterparts; destination index 0 is also the port that onSend routes to the
     * virtual sound player.
     */
    private static final int VIRTUAL_DEVICE_SOURCE_FIXED_ID = 987654;
    private static final int VIRTUAL_DEVICE_DEST_FIXED_ID = 456789;
    private static final int VIRTUAL_DEVICE_DEFAULT_SOURCE_INDEX = 0;
    private static final int VIRTUAL_DEVICE_DEFAULT_DEST_INDEX = 0;
    private static final String VIRTUAL_DEVICE_NAME = "XYZVirtualDest";

    private Context context;
    private WebMidiEventListener webMidiEventListener;
    private String injectedJsContent;
    /**
     * Running sum of parser delta times, sent to the page as each incoming message's timestamp;
     * reset to 0 on ready, on each device connection and when the parser reports a negative delta.
     */
    private long timestampOrigin = 0;
    /**
     * Set by onReady and cleared by stop(); deviceMidiData drops device input while it is false.
     */
    private boolean isReady = false;
    private MidiDevice midiDevice;
    private AsyncHttpServer httpServer;
    /**
     * WebSockets open on the /midi endpoint: added on connect, removed in each socket's close
     * callback, and read only for its size in onSend's log.
     */
    private List<WebSocket> sockets = new ArrayList<>();
    /**
     * Each runnable owns a DoubleBufferQueue that enQueue fills before calling play(); the one
     * built with true serves the virtual player, the other the attached device.
     */
    private MidiRunnable midiDeviceRunnable = new MidiRunnable(false);
    private MidiRunnable virtualMidiDeviceRunnable = new MidiRunnable(true);

    public WebMidiManager(Context context) {
        this.context = context;
        // Passing the application context keeps the process-wide player from referencing a
        // short-lived context such as an Activity.
        VirtualMidiSoundPlayer.getInstance().setContext(context.getApplicationContext());
        // The server already starts here, so the call in start() does nothing until stop() clears
        // httpServer.
        initWebsocketServer();
        midiDevice = MidiDevice.getInstance();
    }

    public void start(WebMidiEventListener webMidiEventListener) {
        // The listener is registered first so scripts produced by the later steps reach the page;
        // evaluateJavascript drops them while none is registered.
        registerWebMidiEventListener(webMidiEventListener);
        VirtualMidiSoundPlayer.getInstance().open();
        MidiDevice.getInstance().addConnectionEventListener(rawMidiEventListener);
        MidiDevice.getInstance().addMidiEventListener(connectionEventListener);
        initWebsocketServer();
        new Thread(midiDeviceRunnable).start();
        new Thread(virtualMidiDeviceRunnable).start();
    }

    public void stop() {
        // Cleared first so device data arriving during shutdown is dropped by deviceMidiData.
        isReady = false;
        midiDeviceRunnable.setQuit(true);
        virtualMidiDeviceRunnable.setQuit(true);
        // Fresh queues and server for a later start(); the old threads end on their quit flag.
        midiDeviceRunnable = new MidiRunnable(false);
        virtualMidiDeviceRunnable = new MidiRunnable(true);
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        VirtualMidiSoundPlayer.getInstance().close();
        // The virtual device's remove callbacks still reach the page because the listener is
        // unregistered only on the next line.
        removeVirtualMidiDevice();
        unRegisterWebMidiEventListener();
        MidiDevice.getInstance().removeConnectionEventListener(rawMidiEventListener);
        MidiDevice.getInstance().removeMidiEventListener(connectionEventListener);
    }


    public void injectWebMidiJs() {
        // Reads the polyfill asset once and runs it in the page; a failed read yields null, which
        // evaluateJavascript skips.
        evaluateJavascript(getWebMidiJsFile());
    }

    public Object createJavascriptInterface() {
        return new WebMidiJavaScript(this);
    }

    public String getJavascriptInterfaceName() {
        return WebMidiJavaScript.INJECTED_NAME;
    }

    /**
     * Single entry point for page events, reached from both the JavaScript bridge and the
     * WebSocket string callback.
     */
    protected void onJsEvent(int event, String param) {
        switch (event) {
            case WebMidiJavaScript.READY_EVENT:
                onReady(param);
                break;
            case WebMidiJavaScript.SEND_EVENT:
                onSend(param);
                break;
            case WebMidiJavaScript.CLEAR_EVENT:
                onClear(param);
                break;
            default:
                Log.w(TAG, "WebMidiManager:" + event + " ignored!");
        }
    }

    private void deviceConnected() {
        WebMidiParser.resetStatus();
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        MidiDevice.getInstance().getDevStaticInfo(info);
        JSONObject sourceObject = WebMidiUtils.createDeviceInfo(info.deviceName, DEVICE_SOURCE_FIXED_ID);
        JSONObject destObject = WebMidiUtils.createDeviceInfo(info.deviceName, DEVICE_DEST_FIXED_ID);
        if (sourceObject != null && destObject != null) {
            Log.w(TAG, "deviceConnected: [" + sourceObject + "][" + destObject + "]");
            // Incoming timestamps restart from 0 for the new connection.
            timestampOrigin = 0;
            // Removing index 1 before adding it again makes a repeated connection replace the
            // page's entry for the device instead of adding a second one.
            onRemoveSource(DEVICE_DEFAULT_SOURCE_INDEX);
            onRemoveDestination(DEVICE_DEFAULT_DEST_INDEX);
            onAddSource(DEVICE_DEFAULT_SOURCE_INDEX, sourceObject);
            onAddDestination(DEVICE_DEFAULT_DEST_INDEX, destObject);
        }
    }

    private void deviceDisconnected() {
        WebMidiParser.resetStatus();
        // Only index 1 is removed; the virtual device at index 0 stays available to the page.
        onRemoveSource(DEVICE_DEFAULT_SOURCE_INDEX);
        onRemoveDestination(DEVICE_DEFAULT_DEST_INDEX);
    }

    private void deviceMidiData(byte[] data) {
        if (!isReady) {
            Log.w(TAG, "Received midi data from device, bug the web is not ready. ignore it!len[" + data.length + "]");
            return;
        }

        Log.w(TAG, "deviceMidiData[" + WebMidiUtils.bytesToHexString(data) + "]");
        // Parsed messages come back through webMidiParserListener.onData, which forwards them to
        // the page.
        WebMidiParser.parse(data, webMidiParserListener);
    }

    private void onClear(String param) {
        // Runs resetMidiQueue 50 ms later on a Handler bound to the calling thread's Looper, so
        // the next queued message on either target starts fresh timing with a zero delta.
        new Handler().postDelayed(this::resetMidiQueue, 50);
    }

    private void onReady(String param) {
        timestampOrigin = 0;
        // The flag is set before parsing, so device input is accepted even when param is not valid
        // JSON and the method returns before announcing any device.
        isReady = true;
        JSONObject object = null;
        try {
            object = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object == null) {
            return;
        }

        JSONObject optionsObject = null;
        try {
            optionsObject = object.getJSONObject("options");
            String url = object.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean sysexSupport = false;
        if (optionsObject != null) {
            try {
                sysexSupport = optionsObject.getBoolean("sysex");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The virtual device is announced through the ready callback on every ready event; the
        // hardware device is added here only if already connected, otherwise deviceConnected runs
        // later from the event listener.
        addVirtualMidiDevice();
        if (MidiDevice.getInstance().getConnectState() == Constants.ConnectState.CONNECTED) {
            deviceConnected();
        }
    }

    private void onSend(String sendBuf) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(sendBuf);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return;
        }


        // Missing fields keep these defaults: timestamp 0, now 0 and port 0; now is used only in
        // the delay log.
        long timestamp = 0;
        long base = 0;
        int outputPortIndex = 0;
        try {
            timestamp = jsonObject.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            base = jsonObject.getLong("now");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            outputPortIndex = jsonObject.getInt(OUTPUT_PORT_INDEX_DESC);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The MIDI bytes are extracted from the raw string rather than the parsed object, and a
        // null result drops the message.
        byte[] data = WebMidiUtils.getMidiDataFromSendBuf(sendBuf);
        if (data == null) {
            return;
        }


        Log.w("WebSocket", "timestamp[" + timestamp + "]delayed[" + (System.currentTimeMillis() - base) + "]" + "sockets[" + sockets.size()+"]");
        Log.w(TAG, "outPutIndex: " + outputPortIndex);
        if (outputPortIndex == VIRTUAL_DEVICE_DEFAULT_DEST_INDEX) {
            Log.w(TAG, "send midi to virtual midi device!!![" + WebMidiUtils.bytesToHexString(data) + "]");
            // The low nibble of a status byte is the MIDI channel, so only messages on channels 0
            // and 1 reach the virtual player; for example 0x92, on channel 2, is dropped.
            int messageType = (data[0]) & 0x0f;
            if (messageType > 1) {
                return;
            }

            // Only three-byte messages are played on the virtual device; other lengths are dropped
            // on this port.
            if (data.length == 3) {
                if ((data[0] & 0xF0) == WebMidiUtils.MIDI_CMD_PRESSED) {
                    // The third byte is replaced in place before queuing when the command nibble
                    // equals MIDI_CMD_PRESSED.
                    data[2] = WebMidiUtils.enlargeVirtualMidiVolume(data[2]);
                }
                // Play on the virtual device when no device is attached or the device class is 37 or 35
                if ((midiDevice.getConnectState() != Constants.ConnectState.CONNECTED)
                        || (getDeviceClass() == Constants.DeviceClass.TOL) || (getDeviceClass() == Constants.DeviceClass.TAP)
                ) {
                    enQueue(virtualMidiDeviceRunnable, data, timestamp);
                }
            }
        } else {
            Log.w(TAG, "send midi to midi device[" + WebMidiUtils.bytesToHexString(data) + "]");
            // Three-byte messages go through the timed queue; other lengths bypass it and go
            // straight to the device.
            if (data.length == 3) {
                enQueue(midiDeviceRunnable, data, timestamp);
            } else {
                MidiDevice.getInstance().sendMidi(data);
            }
        }
    }

    /**
     * 调用JS方法
     */
    private void onReceiveMidiMessage(long sourceIndex, float timestamp, String base64Data, int length) {
        // Every argument is passed as a quoted string, so the page gets the index, timestamp and
        // length as text and the bytes as Base64.
        StringBuilder builder = new StringBuilder();
        builder.append(WebMidiJavaScript.CALLBACK_ON_RECEIVE_MIDI_MESSAGE)
                .append("(")
                .append("'").append(sourceIndex).append("'")
                .append(",").append("'").append(timestamp).append("'")
                .append(",").append("'").append(base64Data).append("'")
                .append(",").append("'").append(length).append("'")
                .append(")");
        evaluateJavascript(builder.toString());
    }

    private void onNotReady() {
        evaluateJavascript(WebMidiJavaScript.CALLBACK_ON_NOT_READY + "()");
    }

    private void onDeviceReady(JSONArray sources, JSONArray destinations) {
        StringBuilder builder = new StringBuilder();
        // The page receives the two device arrays as JSON text inside single quotes.
        builder.append(WebMidiJavaScript.CALLBACK_ON_READY)
                .append("(")
                .append("'").append(sources).append("'")
                .append(",").append("'").append(destinations).append("'")
                .append(")");
        evaluateJavascript(builder.toString());
    }

    private void onAddDestination(long index, JSONObject info) {
        StringBuilder builder = new StringBuilder();
        builder.append(WebMidiJavaScript.CALLBACK_ON_ADD_DESTINATION)
                .append("(")
                .append("'").append(index).append("'")
                .append(",").append("'").append(escapeQuoted(info)).append("'")
                .append(")");
        evaluateJavascript(builder.toString());
    }

    private void onAddSource(long index, JSONObject info) {
        StringBuilder builder = new StringBuilder();
        builder.append(WebMidiJavaScript.CALLBACK_ON_ADD_SOURCE)
                .append("(")
                .append("'").append(index).append("'")
                .append(",").append("'").append(escapeQuoted(info)).append("'")
                .append(")");
        evaluateJavascript(builder.toString());
    }

    /**
     * The device's info (its name comes from the device) as the body of a single-quoted script
     * string.
     */
    private static String escapeQuoted(JSONObject value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too. Example: a'b becomes a\'b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    private void onRemoveDestination(int index) {
        StringBuilder builder = new StringBuilder();
        // Unlike the add callbacks, the index is passed as a bare number.
        builder.append(WebMidiJavaScript.CALLBACK_ON_REMOVE_DESTINATION)
                .append("(")
                .append(index)
                .append(")");
        evaluateJavascript(builder.toString());
    }

    private void onRemoveSource(int index) {
        StringBuilder builder = new StringBuilder();
        builder.append(WebMidiJavaScript.CALLBACK_ON_REMOVE_SOURCE)
                .append("(")
                .append(index)
                .append(")");
        evaluateJavascript(builder.toString());
    }

    private WebMidiParser.ParserListener webMidiParserListener = new WebMidiParser.ParserListener() {
        @Override
        public void onData(byte[] data, long deltaTime) {
            // A negative delta restarts the running timestamp and drops that message. Example:
            // deltas 10 then 20 give page timestamps 10 and 30; a later -1 resets the sum to 0,
            // and a next delta of 5 gives 5.
            if (deltaTime < 0) {
                timestampOrigin = 0;
                return;
            }
            timestampOrigin += deltaTime;
            Log.w(TAG, "onReceiveMidiMessage[" + WebMidiUtils.bytesToHexString(data) + "]dt[" + timestampOrigin + "]timestamp[" + deltaTime + "]");
            // Source index 1 is the attached device's slot from deviceConnected; the long sum is
            // widened to float for the callback.
            WebMidiManager.this.onReceiveMidiMessage(1, timestampOrigin, Base64.encodeToString(data, Base64.NO_WRAP), data.length);
        }
    };

    /**
     * Registered through addMidiEventListener; only connect and disconnect events act, any other
     * event type is ignored.
     */
    private MidiEventListener connectionEventListener = ((midiMessageType, data) -> {
        switch (midiMessageType) {
            case Constants.Event.DEV_CONNECTED:
                deviceConnected();
                break;
            case Constants.Event.DEV_DISCONNECT:
                deviceDisconnected();
                break;
        }
    });
    /**
     * Registered through addConnectionEventListener; only its data callback acts, passing non-null
     * device bytes on to deviceMidiData.
     */
    private ConnectionEventListener rawMidiEventListener = new ConnectionEventListener() {
        @Override
        public void onAttached(BaseConnectionMgr baseConnection, Connection connection) {
        }

        @Override
        public void onDetached(BaseConnectionMgr baseConnection, Connection connection) {
        }

        @Override
        public void onMidiData(BaseConnectionMgr baseConnection, Connection connection, byte[] data) {
            if (connection == null || data == null) {
                return;
            }
            Log.w(TAG, "onMidiData[" + connection + "]data[" + data.length + "][" + WebMidiUtils.bytesToHexString(data) + "]");
            deviceMidiData(data);
        }
    };

    private void registerWebMidiEventListener(WebMidiEventListener webMidiEventListener) {
        this.webMidiEventListener = webMidiEventListener;
    }

    private void unRegisterWebMidiEventListener() {
        this.webMidiEventListener = null;
    }

    private void evaluateJavascript(String script) {
        // Scripts are dropped before start(), after stop(), and when the script is null, as after
        // a failed asset read.
        if (webMidiEventListener != null && script != null) {
            webMidiEventListener.evaluateJavascript(script);
        }
    }

    private String getWebMidiJsFile() {
        // The asset text is cached after the first successful read.
        if (injectedJsContent != null) {
            return injectedJsContent;
        }

        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(INJECTED_JS);

            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies 1024-byte chunks until read reports the end of the stream.
            while ((len = inputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            // Decoded with the platform default charset.
            injectedJsContent = bos.toString();

        } catch (IOException e) {
            // On a read error the cache stays null, so the next call tries the read again.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return injectedJsContent;
    }

    private void addVirtualMidiDevice() {
        JSONArray sources = WebMidiUtils.createDeviceInfoArray(VIRTUAL_DEVICE_NAME, VIRTUAL_DEVICE_SOURCE_FIXED_ID);
        JSONArray destinations = WebMidiUtils.createDeviceInfoArray(VIRTUAL_DEVICE_NAME, VIRTUAL_DEVICE_DEST_FIXED_ID);
        // Nothing is announced if either array could not be built.
        if (sources == null || destinations == null) {
            return;
        }
        Log.w(TAG, "addVirtualMidiDevice: [" + sources + "][" + destinations + "]");
        onDeviceReady(sources, destinations);
    }


    private void removeVirtualMidiDevice() {
        // Index 0 is the virtual device slot announced by onDeviceReady.
        onRemoveDestination(VIRTUAL_DEVICE_DEFAULT_DEST_INDEX);
        onRemoveSource(VIRTUAL_DEVICE_DEFAULT_SOURCE_INDEX);
    }

    private void initWebsocketServer() {
        // Keeps the constructor and start() from binding the port twice; stop() nulls the field so
        // the next start() builds a new server.
        if (httpServer != null) {
            return;
        }

        httpServer = new AsyncHttpServer();
        httpServer.setErrorCallback(ex -> Log.e("WebSocket", "An error occurred", ex));
        // Only this device's own pages reach the socket, not peers on the network.
        AsyncServer.getDefault().listen(InetAddress.getLoopbackAddress(), WEBSOCKET_PORT, httpServer.getListenCallback());

        httpServer.websocket(WEBSOCKET_END_POINT, ((webSocket, request) -> {
            sockets.add(webSocket);
            webSocket.setClosedCallback(ex -> {
                try {
                    if (ex != null)
                        Log.e("WebSocket", "An error occurred", ex);
                } finally {
                    Log.e("WebSocket", "setClosedCallback!");
                    sockets.remove(webSocket);
                }
            });
            webSocket.setStringCallback(s -> {
                Log.w("WebSocket", "onStringAvailable![" + System.currentTimeMillis() +"]" + "[" + s + "]");
                // A WebSocket text frame is handled exactly like a send() from the bridge, so it
                // must carry the same JSON.
                onJsEvent(WebMidiJavaScript.SEND_EVENT, s);
                SensorsDataAutoTrackHelper.trackTabHost(s);
            });
        }));
    }

    private void enQueue(MidiRunnable runnable, byte[] data, long timestamp) {
        DoubleBufferQueue queue = runnable.getQueue();
        long lastTime = queue.getLastTimeStamp();
        // A negative last time, as resetMidiQueue sets, means the queue has no timing base yet.
        if (lastTime < 0) {
            queueFirstMidi(runnable.getName(), queue, data, timestamp);
        } else {
            // Example: with a last time of 1000, a new 1250 gives delta 250 and is pushed with it;
            // a new 5000 gives 4000 and a new 900 gives -100, and both restart the queue with
            // delta 0.
            long timeDelta = timestamp - lastTime;
            // A gap over 3 seconds or going backwards restarts the queue timing
            if (timeDelta > 3000 || timeDelta < 0) {
                Log.w(TAG, "" + runnable.getName() +"Ready init enQueue:" + "[" + timeDelta + "][" + WebMidiUtils.bytesToHexString(data) + "]timestamp[" + timestamp + "]lastTimeStamp[" + lastTime + "]");
                queueFirstMidi(runnable.getName(), queue, data, timestamp);
            } else {
                Log.w(TAG, runnable.getName() + "enQueue" + "[" + timeDelta + "][" + WebMidiUtils.bytesToHexString(data) + "]timestamp[" + timestamp + "]lastTimeStamp[" + lastTime + "]");
                queue.push(new MidiData(data, timestamp, timeDelta));
                queue.setLastTimeStamp(timestamp);
            }
        }
        // play() is called after every push, whichever branch ran.
        runnable.play();
    }

    private void queueFirstMidi(String tag, DoubleBufferQueue queue, byte[] data, long timestamp) {
        Log.w(TAG, tag + "init enQueue" + "[0][" + WebMidiUtils.bytesToHexString(data) + "]timestamp[" + timestamp + "]");
        // The first message after a reset carries delta 0 and becomes the base for the next delta.
        queue.push(new MidiData(data, timestamp, 0));
        queue.setLastTimeStamp(timestamp);
    }

    private void resetMidiQueue() {
        // Setting -1 makes the next enQueue on each queue take the first-message branch.
        midiDeviceRunnable.getQueue().setLastTimeStamp(-1);
        virtualMidiDeviceRunnable.getQueue().setLastTimeStamp(-1);
    }

    private int getDeviceClass() {
        // Returns -1 when no device instance was obtained, the device is not validated, or its
        // static info cannot be read.
        if (midiDevice == null) {
            return -1;
        }

        if (!MidiDevice.getInstance().isValidated()) {
            return -1;
        }
        DeviceInfo.StaticInfo staticInfo = new DeviceInfo.StaticInfo();
        if (MidiDevice.getInstance().getDevStaticInfo(staticInfo)) {
            return staticInfo.deviceClass;
        }

        return -1;
    }
}
