// Stand-in for the native side of MidiPlayer (libmidi-utils, not in this repo): plays a Standard MIDI
// File read by javax.sound.midi. The position is kept in ticks and turned into seconds through the
// file's tempo events (120 bpm until the first), or through one fixed tempo once setTempo is called.
// process(frameTime) moves the position on and hands the due channel/SysEx events (in tick order, all
// tracks merged) to the player's onEvent; reaching the end stops and rewinds.
package standin.midiutils;

import com.soltevo.midi_utils.MidiEvent;
import com.soltevo.midi_utils.MidiPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.midi.Sequence;

@Implements(MidiPlayer.class)
public class ShadowMidiPlayer {
    static final Map<Long, Play> plays = new ConcurrentHashMap<>();
    static final AtomicLong nextHandle = new AtomicLong(1);

    @RealObject
    MidiPlayer real;

    static class Play {
        MidiPlayer player;
        int tpq;
        long length;
        List<MidiEvent> events = new ArrayList<>();
        // tempo segments: from tempoTick[i] on, a quarter note lasts tempoMpq[i] microseconds
        long[] tempoTick = {0};
        long[] tempoMpq = {500000};
        int bpm = MidiPlayer.DEFAULT_FIXED_TEMPO;
        int beatUnit = MidiPlayer.DEFAULT_BEAT_UNIT;
        double position;
        int next;
        int state = MidiPlayer.State.STOPED;

        double seconds(double tick) {
            double sec = 0;
            for (int i = 0; i < tempoTick.length && tick > tempoTick[i]; i++) {
                double end = i + 1 < tempoTick.length ? Math.min(tick, tempoTick[i + 1]) : tick;
                sec += (end - tempoTick[i]) * tempoMpq[i] / 1e6 / tpq;
            }
            return sec;
        }

        double ticks(double sec) {
            double at = 0;
            int i = 0;
            for (; i + 1 < tempoTick.length; i++) {
                double span = (tempoTick[i + 1] - tempoTick[i]) * tempoMpq[i] / 1e6 / tpq;
                if (sec - at <= span) {
                    break;
                }
                at += span;
            }
            return tempoTick[i] + (sec - at) * 1e6 * tpq / tempoMpq[i];
        }

        void rewind(double tick) {
            position = tick;
            next = 0;
            while (next < events.size() && events.get(next).tick < tick) {
                next++;
            }
        }

        void send(int event, MidiEvent[] events) {
            ReflectionHelpers.callInstanceMethod(player, "onEvent",
                    ClassParameter.from(int.class, event), ClassParameter.from(MidiEvent[].class, events));
        }
    }

    @Implementation
    protected long nativeCreateHandle() {
        Play play = new Play();
        play.player = real;
        long handle = nextHandle.getAndIncrement();
        plays.put(handle, play);
        return handle;
    }

    @Implementation
    protected static void nativeReleaseHandle(long handle) {
        plays.remove(handle);
    }

    @Implementation
    protected static boolean nativeInitWithFilePath(long handle, String filePath) {
        try {
            return nativeInitWithData(handle, Files.readAllBytes(new File(filePath).toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean nativeInitWithData(long handle, byte[] data) {
        Play play = plays.get(handle);
        Sequence seq = ShadowMidiFile.parse(data);
        if (play == null || seq == null || seq.getDivisionType() != Sequence.PPQ) {
            return false;
        }
        Play fresh = new Play();
        fresh.player = play.player;
        fresh.tpq = seq.getResolution();
        fresh.length = seq.getTickLength();
        List<long[]> tempos = new ArrayList<>();
        for (int t = 0; t < seq.getTracks().length; t++) {
            for (MidiEvent e : ShadowMidiFile.events(seq.getTracks()[t], t)) {
                if ((e.data[0] & 0xFF) != 0xFF) {
                    fresh.events.add(e);
                } else if ((e.data[1] & 0xFF) == 0x51 && e.data.length == 5) {
                    tempos.add(new long[]{e.tick, (e.data[2] & 0xFF) << 16 | (e.data[3] & 0xFF) << 8 | (e.data[4] & 0xFF)});
                }
            }
        }
        // stable sorts: same-tick events keep their track order
        fresh.events.sort((a, b) -> Integer.compare(a.tick, b.tick));
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));
        if (!tempos.isEmpty()) {
            if (tempos.get(0)[0] > 0) {
                tempos.add(0, new long[]{0, 500000});
            }
            fresh.tempoTick = tempos.stream().mapToLong(x -> x[0]).toArray();
            fresh.tempoMpq = tempos.stream().mapToLong(x -> x[1]).toArray();
            fresh.bpm = (int) Math.round(60e6 / tempos.get(0)[1]);
        }
        plays.put(handle, fresh);
        return true;
    }

    /** A fixed tempo of bpm beats a minute, a beat being a 1/beatUnit note; the position stays put. */
    @Implementation
    protected static int nativeSetTempo(long handle, int bpm, int beatUnit) {
        Play play = plays.get(handle);
        if (play == null || bpm <= 0 || beatUnit <= 0) {
            return -1;
        }
        play.bpm = bpm;
        play.beatUnit = beatUnit;
        play.tempoTick = new long[]{0};
        play.tempoMpq = new long[]{Math.round(15e6 * beatUnit / bpm)};
        return 0;
    }

    @Implementation
    protected static int nativeGetBPM(long handle) {
        Play play = plays.get(handle);
        return play == null ? 0 : play.bpm;
    }

    @Implementation
    protected static int nativeGetBeatUnit(long handle) {
        Play play = plays.get(handle);
        return play == null ? 0 : play.beatUnit;
    }

    @Implementation
    protected static int nativePlay(long handle) {
        Play play = plays.get(handle);
        if (play == null || play.tpq == 0) {
            return -1;
        }
        play.state = MidiPlayer.State.PLAYING;
        play.send(MidiPlayer.Event.PLAY, null);
        return 0;
    }

    @Implementation
    protected static int nativePause(long handle) {
        Play play = plays.get(handle);
        if (play == null || play.state != MidiPlayer.State.PLAYING) {
            return -1;
        }
        play.state = MidiPlayer.State.PAUSED;
        play.send(MidiPlayer.Event.PAUSE, null);
        return 0;
    }

    @Implementation
    protected static int nativeStop(long handle) {
        Play play = plays.get(handle);
        if (play == null || play.tpq == 0) {
            return -1;
        }
        play.state = MidiPlayer.State.STOPED;
        play.rewind(0);
        play.send(MidiPlayer.Event.STOP, null);
        return 0;
    }

    /** Seconds, held within 0..duration. */
    @Implementation
    protected static int nativeSeek(long handle, double seekTime) {
        Play play = plays.get(handle);
        if (play == null || play.tpq == 0) {
            return -1;
        }
        play.send(MidiPlayer.Event.SEEK_BEGIN, null);
        play.rewind(Math.min(play.ticks(Math.max(seekTime, 0)), play.length));
        play.send(MidiPlayer.Event.SEEK_END, null);
        return 0;
    }

    @Implementation
    protected static int nativeProcess(long handle, double frameTime) {
        Play play = plays.get(handle);
        if (play == null || play.tpq == 0) {
            return -1;
        }
        if (play.state != MidiPlayer.State.PLAYING) {
            return 0;
        }
        play.position = play.ticks(play.seconds(play.position) + frameTime);
        List<MidiEvent> due = new ArrayList<>();
        while (play.next < play.events.size() && play.events.get(play.next).tick <= play.position) {
            due.add(play.events.get(play.next++));
        }
        play.send(MidiPlayer.Event.PROCESS, due.toArray(new MidiEvent[0]));
        if (play.position >= play.length) {
            play.state = MidiPlayer.State.STOPED;
            play.rewind(0);
            play.send(MidiPlayer.Event.STOP, null);
        }
        return 0;
    }

    @Implementation
    protected static double nativeGetDuration(long handle) {
        Play play = plays.get(handle);
        return play == null || play.tpq == 0 ? 0 : play.seconds(play.length);
    }

    @Implementation
    protected static double nativeGetCurrentTime(long handle) {
        Play play = plays.get(handle);
        return play == null || play.tpq == 0 ? 0 : play.seconds(play.position);
    }

    @Implementation
    protected static int nativeGetState(long handle) {
        Play play = plays.get(handle);
        return play == null ? MidiPlayer.State.STOPED : play.state;
    }
}
