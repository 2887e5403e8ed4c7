// Stand-in for the native side of MidiFile (libmidi-utils, not in this repo): Standard MIDI Files
// read and written through the JDK's javax.sound.midi; a handle is a key into a map of Sequences.
// Event data is kept as the callers give it: channel/SysEx messages as their bytes, meta events as
// FF <type> <payload> (the length is added on save and dropped on read). End-of-track is left to the
// file writer, so it is neither listed nor counted.
package standin.midiutils;

import com.soltevo.midi_utils.MidiEvent;
import com.soltevo.midi_utils.MidiFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

@Implements(MidiFile.class)
public class ShadowMidiFile {
    static final int DEFAULT_TPQ = 120;
    static final Map<Long, Sequence> files = new ConcurrentHashMap<>();
    static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected static long nativeReadFromFile(String path) {
        try {
            return put(MidiSystem.getSequence(new File(path)));
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected static long nativeReadFromData(byte[] data) {
        Sequence seq = parse(data);
        return seq == null ? 0 : put(seq);
    }

    @Implementation
    protected static long nativeCreateEmptyFile() {
        try {
            return put(new Sequence(Sequence.PPQ, DEFAULT_TPQ, 1));
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        files.remove(handle);
    }

    @Implementation
    protected static int nativeLoad(long handle, byte[] data) {
        Sequence seq = parse(data);
        if (seq == null || !files.containsKey(handle)) {
            return -1;
        }
        files.put(handle, seq);
        return 0;
    }

    @Implementation
    protected static int nativeAppendEvent(long handle, byte[] data, int track, int tick) {
        Sequence seq = files.get(handle);
        MidiMessage msg = toMessage(data);
        if (seq == null || msg == null || track < 0 || tick < 0) {
            return -1;
        }
        while (seq.getTracks().length <= track) {
            seq.createTrack();
        }
        seq.getTracks()[track].add(new javax.sound.midi.MidiEvent(msg, tick));
        return 0;
    }

    @Implementation
    protected static int nativeSave(long handle, String path) {
        Sequence seq = files.get(handle);
        try {
            MidiSystem.write(seq, 1, new File(path));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int nativeGetTrackNumber(long handle) {
        Sequence seq = files.get(handle);
        return seq == null ? 0 : seq.getTracks().length;
    }

    @Implementation
    protected static MidiEvent[] nativeGetTrack(long handle, int trackNumber) {
        Sequence seq = files.get(handle);
        if (seq == null || trackNumber < 0 || trackNumber >= seq.getTracks().length) {
            return null;
        }
        return events(seq.getTracks()[trackNumber], trackNumber).toArray(new MidiEvent[0]);
    }

    @Implementation
    protected static long nativeGetAllEventsCount(long handle) {
        Sequence seq = files.get(handle);
        long count = 0;
        for (int i = 0; seq != null && i < seq.getTracks().length; i++) {
            count += events(seq.getTracks()[i], i).size();
        }
        return count;
    }

    @Implementation
    protected static int nativeGetTPQ(long handle) {
        Sequence seq = files.get(handle);
        return seq == null ? 0 : seq.getResolution();
    }

    /** A new resolution keeps every event at its tick. */
    @Implementation
    protected static int nativeSetTPQ(long handle, int tpq) {
        Sequence seq = files.get(handle);
        if (seq == null || tpq <= 0) {
            return -1;
        }
        try {
            Sequence copy = new Sequence(Sequence.PPQ, tpq);
            for (Track track : seq.getTracks()) {
                Track to = copy.createTrack();
                for (int i = 0; i < track.size(); i++) {
                    to.add(track.get(i));
                }
            }
            files.put(handle, copy);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    static Sequence parse(byte[] data) {
        try {
            return MidiSystem.getSequence(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** The track's events in tick order, without its end-of-track. */
    static List<MidiEvent> events(Track track, int trackNumber) {
        List<MidiEvent> list = new ArrayList<>();
        for (int i = 0; i < track.size(); i++) {
            MidiMessage msg = track.get(i).getMessage();
            if (msg instanceof MetaMessage && ((MetaMessage) msg).getType() == 0x2F) {
                continue;
            }
            MidiEvent event = new MidiEvent(0, trackNumber, (int) track.get(i).getTick());
            event.data = bytesOf(msg);
            list.add(event);
        }
        return list;
    }

    static byte[] bytesOf(MidiMessage msg) {
        if (msg instanceof MetaMessage) {
            byte[] payload = ((MetaMessage) msg).getData();
            byte[] data = new byte[payload.length + 2];
            data[0] = (byte) 0xFF;
            data[1] = (byte) ((MetaMessage) msg).getType();
            System.arraycopy(payload, 0, data, 2, payload.length);
            return data;
        }
        return msg.getMessage();
    }

    static MidiMessage toMessage(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            int status = data[0] & 0xFF;
            if (status == 0xFF) {
                if (data.length < 2) {
                    return null;
                }
                return new MetaMessage(data[1] & 0xFF, Arrays.copyOfRange(data, 2, data.length), data.length - 2);
            }
            if (status == 0xF0 || status == 0xF7) {
                return new SysexMessage(data, data.length);
            }
            ShortMessage msg = new ShortMessage();
            msg.setMessage(status, data.length > 1 ? data[1] & 0xFF : 0, data.length > 2 ? data[2] & 0xFF : 0);
            return msg;
        } catch (Exception e) {
            return null;
        }
    }

    private static long put(Sequence seq) {
        long handle = nextHandle.getAndIncrement();
        files.put(handle, seq);
        return handle;
    }
}
