// Stand-in for the native FluidSynth calls of libmidi-utils (not in this repo), handed on to the JDK's
// software synthesizer (javax.sound.midi, SoftSynthesizer): settings are kept until ready, which opens
// the synth as a pull stream (AudioSynthesizer.openStream, no sound card) of 16-bit interleaved PCM at
// synth.sample-rate with synth.audio-channels stereo pairs; the SF2 font is loaded in place of the
// synth's own; MIDI bytes go to its receiver; fill buffer reads the rendered PCM. openStream lives in
// java.desktop's com.sun.media.sound, so the tests run with --add-exports for that package.
package standin.midiutils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

@Implements(className = "com.soltevo.midi_utils.FluidSynth")
public class ShadowFluidSynth {
    static final Map<Long, Synth> synths = new ConcurrentHashMap<>();
    static final AtomicLong nextHandle = new AtomicLong(1);

    static class Synth {
        final Map<String, Object> settings = new HashMap<>();
        Synthesizer synth;
        AudioInputStream stream;
        Receiver receiver;
        Soundbank font;
        int fontId;
    }

    @Implementation
    protected static long nativeOpen() {
        long handle = nextHandle.getAndIncrement();
        synths.put(handle, new Synth());
        return handle;
    }

    @Implementation
    protected static void nativeClose(long handle) {
        Synth s = synths.remove(handle);
        if (s != null && s.synth != null) {
            s.synth.close();
        }
    }

    @Implementation
    protected static int nativeReady(long handle) {
        Synth s = synths.get(handle);
        if (s == null) {
            return -1;
        }
        float rate = ((Number) s.settings.getOrDefault("synth.sample-rate", 44100.0)).floatValue();
        int channels = 2 * ((Number) s.settings.getOrDefault("synth.audio-channels", 1)).intValue();
        Map<String, Object> info = new HashMap<>();
        info.put("load default soundbank", false);
        try {
            s.synth = MidiSystem.getSynthesizer();
            Method openStream = s.synth.getClass().getMethod("openStream", AudioFormat.class, Map.class);
            s.stream = (AudioInputStream) openStream.invoke(s.synth,
                    new AudioFormat(rate, 16, channels, true, false), info);
            s.receiver = s.synth.getReceiver();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** MIDI bytes, one or more whole messages, each with its status byte. */
    @Implementation
    protected static void nativeSynchronize(long handle, byte[] data) {
        Synth s = synths.get(handle);
        if (s == null || s.receiver == null || data == null) {
            return;
        }
        int i = 0;
        while (i < data.length) {
            int status = data[i] & 0xFF;
            int len;
            if (status == 0xF0) {
                len = 1;
                while (i + len < data.length && (data[i + len - 1] & 0xFF) != 0xF7) {
                    len++;
                }
            } else {
                len = status >= 0xF8 || status == 0xF6 ? 1 : (status & 0xE0) == 0xC0 || status == 0xF1 || status == 0xF3 ? 2 : 3;
            }
            MidiMessage msg = ShadowMidiFile.toMessage(java.util.Arrays.copyOfRange(data, i, Math.min(i + len, data.length)));
            if (msg != null) {
                s.receiver.send(msg, -1);
            }
            i += len;
        }
    }

    @Implementation
    protected static int nativeSetInt(long handle, String key, int value) {
        return set(handle, key, value);
    }

    @Implementation
    protected static int nativeSetNum(long handle, String key, double value) {
        return set(handle, key, value);
    }

    @Implementation
    protected static int nativeSetStr(long handle, String key, String value) {
        return set(handle, key, value);
    }

    /** The font id (1 and up), or -1. */
    @Implementation
    protected static int nativeLoadFont(long handle, String soundFont) {
        Synth s = synths.get(handle);
        if (s == null || s.synth == null) {
            return -1;
        }
        try {
            Soundbank font = MidiSystem.getSoundbank(new File(soundFont));
            if (!s.synth.loadAllInstruments(font)) {
                return -1;
            }
            s.font = font;
            return ++s.fontId;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Implementation
    protected static void nativeUnLoadFont(long handle, String soundFont) {
        Synth s = synths.get(handle);
        if (s != null && s.synth != null && s.font != null) {
            s.synth.unloadAllInstruments(s.font);
            s.font = null;
        }
    }

    @Implementation
    protected static void nativeFillBuffer(long handle, short[] buffer) {
        Synth s = synths.get(handle);
        if (s == null || s.stream == null) {
            return;
        }
        byte[] pcm = new byte[buffer.length * 2];
        try {
            int got = 0;
            while (got < pcm.length) {
                int n = s.stream.read(pcm, got, pcm.length - got);
                if (n < 0) {
                    break;
                }
                got += n;
            }
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8);
        }
    }

    private static int set(long handle, String key, Object value) {
        Synth s = synths.get(handle);
        if (s == null) {
            return -1;
        }
        s.settings.put(key, value);
        return 0;
    }
}
