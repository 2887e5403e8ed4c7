/*
 * Runs the whole page-to-piano path. The main activity is built with Robolectric, a Piano is
 * plugged in over USB, and the JavaScript bridge registered as "Android" on the WebView is called
 * directly. ShadowScriptWebView captures the scripts the app evaluates. Notes the page sends are
 * checked at the piano, a note for port 0 is checked in the virtual synth's queue and its audio,
 * and a real socket sends a note through the built-in WebSocket server. Each test destroys the
 * controller at the end.
 */
package com.soltevo.webmidi.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.ixmebex.aipeilian.ui.musvg.MusvgFragment;
import com.soltevo.midicore.Constants;
import com.soltevo.webmidi.midi.queue.DoubleBufferQueue;
import com.soltevo.webmidi.midi.queue.MidiRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.piano.Piano;
import standin.piano.UsbPiano;
import standin.webview.ShadowScriptWebView;

@RunWith(RobolectricTestRunner.class)
public class WebMidiManagerTest {
    /**
     * Builds the page's send JSON: a note-on (144) for the given key at velocity 90, with its
     * timestamp and output port index.
     */
    private static String send(int key, long timestamp, int port) {
        return "{\"data\":[144," + key + ",90],\"timestamp\":" + timestamp + ",\"now\":0,\"outputPortIndex\":" + port + "}";
    }

    /**
     * Polls every 10 ms, at most 300 times (about 3 s), then fails if the condition still does not
     * hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    private static boolean got(Piano piano, int key) {
        return piano.received().stream().anyMatch(m -> m.length == 3 && m[0] == (byte) 0x90 && m[1] == key);
    }

    /** The page's note over ws://127.0.0.1:7788/midi, waited for at the piano. */
    private static void sendOverWebSocket(Piano piano, int key, long timestamp) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 7788)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /midi HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            InputStream in = socket.getInputStream();
            // Reads the handshake reply byte by byte up to the blank line. n counts the matched
            // characters of CR LF CR LF and falls back to 0 on any other byte.
            for (int n = 0; n < 4; ) n = in.read() == "\r\n\r\n".charAt(n) ? n + 1 : 0; // 握手应答
            byte[] text = send(key, timestamp, 1).getBytes();
            // 0x81 marks a final text frame. 0x80 sets the mask flag and the low seven bits hold
            // the length, so the JSON must stay under 126 bytes.
            out.write(new byte[]{(byte) 0x81, (byte) (0x80 | text.length), 0, 0, 0, 0}); // 掩码为 0
            out.write(text);
            // The socket stays open until the note reaches the piano.
            waitFor(() -> got(piano, key));
        }
    }

    @Test
    public void pageAndPianoTalkThroughBridgeQueuesAndWebSocket() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Piano piano = new Piano(Constants.DeviceClass.TAP); // TAP: port 0 also sounds on the virtual synth
        UsbPiano.plugIn(App.context(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((com.tencent.smtt.sdk.WebView) controller.get().findViewById(R.id.lab_webview)).getView();
        WebMidiJavaScript page = (WebMidiJavaScript) shadowOf(webView).getJavascriptInterface("Android");

        ShadowScriptWebView.scripts.clear();
        // The onReady list starts with the virtual destination, and the piano is then added as
        // source and as destination on port 1.
        page.onready("{\"url\":\"file:///score.html\",\"options\":{\"sysex\":true}}");
        String scripts = String.join("\n", ShadowScriptWebView.scripts);
        assertTrue(scripts, scripts.startsWith("_callback_onReady('[{\"id\":987654,\"manufacturer\":\"XYZVirtualDest\""));
        assertTrue(scripts, scripts.contains("_callback_addSource('1','{\"id\":123456,\"manufacturer\":\"Smart Piano\""));
        assertTrue(scripts, scripts.contains("_callback_addDestination('1','{\"id\":654321,"));

        piano.pressKey(60, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // A key press reaches the page as one receiveMIDIMessage call on port '1' at time '0.0',
        // carrying the three bytes in encoded form and their length 3.
        assertEquals("_callback_receiveMIDIMessage('1','0.0','kDxk','3')",
                ShadowScriptWebView.scripts.get(ShadowScriptWebView.scripts.size() - 1));

        piano.clearReceived();
        // A note the page sends on port 1 goes to the piano; then the same is checked through the
        // WebSocket.
        page.send(send(62, 1000, 1));
        waitFor(() -> got(piano, 62));
        sendOverWebSocket(piano, 64, 1100);

        // The virtual synth's queue is taken by reflection from the fragment's WebMidiManager.
        DoubleBufferQueue synth = ((MidiRunnable) ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get().getSupportFragmentManager()
                        .findFragmentById(R.id.fl_content), "webMidiManager"), "virtualMidiDeviceRunnable")).getQueue();
        AtomicInteger peak = new AtomicInteger(-1);
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            for (int i = 0; i + 1 < pcm.length; i += 2) peak.accumulateAndGet(Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)), Math::max);
        });
        // The listener is added only now, so peak leaves -1 once the synth delivers a buffer, and
        // that buffer must be silent before the note is sent.
        waitFor(() -> peak.get() == 0); // the synth renders silence
        page.send(send(67, 1200, 0));
        // Port 0 puts the note into the synth queue at once with its timestamp 1200. The synth
        // then plays it louder than 1000, while the piano never receives key 67.
        assertEquals(1200, synth.getLastTimeStamp());
        waitFor(() -> peak.get() > 1000);
        assertTrue(!got(piano, 67));
        controller.destroy();
    }

    @Test
    public void restartedManagerListensAndPlaysAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(App.context(), piano);
        shadowOf(Looper.getMainLooper()).idle();
        MusvgFragment fragment = (MusvgFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_content);
        WebMidiManager manager = ReflectionHelpers.getField(fragment, "webMidiManager");
        // After stop and then start with the fragment, the WebSocket server must accept a
        // connection again, and its note must still reach the piano.
        manager.stop();
        manager.start(fragment);
        sendOverWebSocket(piano, 64, 1100);
        controller.destroy();
    }
}
