/*
 * Records live key and pedal events from the shared MidiDevice into an in-memory MIDI file and
 * saves that file to a path. The constructor writes header events on track 0 (track name, all
 * sound off, controller reset, a JSON text event, tempo) and prepares a listener. start registers
 * that listener and notes the start time, and each event is then stamped with its offset from that
 * time and appended on track 1. stop unregisters the listener, can release held keys and save, and
 * in either case releases the file, so each instance records once.
 */
package com.ixmebex.aipeilian.recorder;

import android.os.Build;
import android.support.annotation.Nullable;

import com.ixmebex.aipeilian.app.App;
import com.soltevo.midi_utils.MidiEvent;
import com.soltevo.midi_utils.MidiFile;
import com.soltevo.midi_utils.Utils;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.DeviceInfo;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制MIDI
 */
public class XYZMidiRecorder {
    /**
     * Makes repeated calls harmless: start returns true when already started, and stop returns
     * false when not started.
     */
    private boolean started = false;
    private long startTime = 0;
    /**
     * One flag per piano key, indexed by MIDI note minus 21, so note 21 is index 0 and note 108 is
     * index 87; stop uses these flags to write note-offs for keys still held.
     */
    private boolean[] keyState = new boolean[PIANO_KEY_NUM];
    /**
     * Set to null by stop, so a later start returns false.
     */
    private MidiFile file;
    private String filePath;
    private MidiEventListener listener;

    private static final String XYZ_META_TRACK_NAME = "Meta";
    private static final String XYZ_USER_TRACK_NAME = "User";

    private static final int PIANO_KEY_NUM = 88;
    /**
     * Ticks per quarter note written into the header; addMidiEvent passes the same 480 to its tick
     * conversion, so the two must change together.
     */
    private static final int XYZ_FIXED_TPQ = 480;

    XYZMidiRecorder(@Nonnull String filePath, @Nullable Long uid,
                    @Nullable String action, @Nullable Long sid) {
        this.filePath = filePath;
        this.file = MidiFile.createEmptyFileForWrite();

        this.file.setTPQ(XYZ_FIXED_TPQ);

        // 按XYZ文件格式的规定插入meta事件
        this.file.appendEvent(makeTrackNameEvent(0, XYZ_META_TRACK_NAME));
        this.file.appendEvent(makeAllSoundOffEvent());
        this.file.appendEvent(makeAllControllersOffEvent());
        this.file.appendEvent(makeXYZTextEvent(uid, action, sid));
        this.file.appendEvent(makeDefaultTempoEvent());
        this.file.appendEvent(makeTrackNameEvent(1, XYZ_USER_TRACK_NAME));

        // Turns device callbacks into three-byte channel messages: a key press becomes a note-on
        // (0x90) with its velocity, and a key release becomes a note-off (0x80) with velocity 0.
        // Any other event type returns without writing anything.
        listener = (type, params) -> {
            int eventType, key, velocity;
            switch (type) {
                case Constants.Event.PRESS_KEY: {
                    // 按键按下
                    key = params[0];
                    velocity = params[1];
                    eventType = 0x90;
                    setKeyState(key, true);
                    break;
                }
                case Constants.Event.RELEASE_KEY: {
                    // 按键抬起
                    key = params[0];
                    velocity = 0;
                    eventType = 0x80;
                    setKeyState(key, false);
                    break;
                }
                case Constants.Event.PRESS_PEDAL: {
                    // 踏板踩下
                    key = params[0];
                    velocity = 127;
                    // Pedal events are sent as controller changes, with the controller number
                    // taken from params[0]. The value is 127 when pressed and 0 when
                    // released.
                    eventType = 0xb0;
                    break;
                }
                case Constants.Event.RELEASE_PEDAL: {
                    // 踏板抬起
                    key = params[0];
                    velocity = 0;
                    eventType = 0xb0;
                    break;
                }
                default:
                    return;
            }
            int[] midi = new int[]{eventType, key, velocity};
            addMidiEvent(midi);
        };
    }

    public boolean start() {
        if (started) {
            return true;
        }
        if (file == null) {
            return false;
        }

        started = true;
        resetKeyState();
        // Event ticks are measured from this moment, so an event right after start lands near tick
        // 0.
        startTime = System.currentTimeMillis();
        MidiDevice.getInstance().addMidiEventListener(listener);
        return true;
    }

    public boolean stop(boolean releaseKeyboard) {
        if (!started) {
            return false;
        }

        started = false;
        // The listener is removed before the closing note-offs are written, so no live event can
        // land after them.
        MidiDevice.getInstance().removeMidiEventListener(listener);

        // Each key still flagged gets a note-off at the current tick, and its flag is cleared; for
        // example, index 39 becomes note 60.
        if (releaseKeyboard) {
            int[] midi = new int[]{0x80, 0, 0};
            for (int i = 0; i < keyState.length; i++) {
                if (keyState[i]) {
                    midi[1] = i + 21;
                    addMidiEvent(midi);
                    keyState[i] = false;
                }
            }

            // A save result of 0 counts as success, and the file is released and nulled whatever
            // the result.
            boolean res = file.save(filePath) == 0;
            file.release();
            file = null;

            return res;
        }

        // Stopped without saving: the recording is dropped and its file released.
        file.release();
        file = null;
        return true;
    }

    public final String getFilePath() {
        return filePath;
    }

    private void resetKeyState() {
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = false;
        }
    }

    private void setKeyState(int key, boolean pressed) {
        // Notes outside 21–108 give an index outside the array and are skipped rather than
        // throwing.
        int index = key - 21;
        if (index >= 0 && index < keyState.length) {
            keyState[index] = pressed;
        }
    }

    private void addMidiEvent(int[] event) {
        // Ticks come from wall-clock time since start, at 480 ticks per quarter and 120 beats per
        // minute. A quarter lasts 500 ms there, so an event 1000 ms in lands at tick 960.
        int tick = (int) Utils.msToTicks(System.currentTimeMillis() - startTime, 480L, 120L, 4L);
        MidiEvent e = new MidiEvent(event.length, 1, tick);
        e.push(event);
        file.appendEvent(e);
    }

    private static MidiEvent makeTrackNameEvent(int track, String name) {
        int[] flag = new int[]{0xff, 0x03};
        // Builds a track-name meta event (FF 03) followed by the name's characters; the size
        // counts the two flag bytes plus one per character, so "Meta" gives 6.
        MidiEvent event = new MidiEvent(flag.length + name.length(), track, 0);
        event.push(flag);
        event.push(name);
        return event;
    }

    private static MidiEvent makeAllSoundOffEvent() {
        // Controller 0x78 (all sound off) on the first channel at tick 0 of track 0, so playback
        // starts silent.
        MidiEvent event = new MidiEvent(3, 0, 0);
        event.push(0xb0, 0x78, 0x00);
        return event;
    }

    private static MidiEvent makeAllControllersOffEvent() {
        // Controller 0x79 (reset all controllers) at tick 0, so controller state starts from
        // defaults.
        MidiEvent event = new MidiEvent(3, 0, 0);
        event.push(0xb0, 0x79, 0x00);
        return event;
    }

    /**
     * Builds a text meta event (FF 01) holding JSON with the device class and firmware, the uid,
     * action and sid, the OS, the package name with a fixed suffix, and the time in Unix seconds.
     * It returns null when the device's static info cannot be read, and null arguments default to
     * uid 0, action "unknown" and sid -1.
     */
    private static MidiEvent makeXYZTextEvent(@Nullable Long uid,
                                              @Nullable String action, @Nullable Long sid) {
        DeviceInfo.StaticInfo staticInfo = new DeviceInfo.StaticInfo();
        if (!MidiDevice.getInstance().getDevStaticInfo(staticInfo)) {
            return null;
        }
        String OS = "Android_" + Build.VERSION.RELEASE;
        String app = App.context().getPackageName() + "_1.5.0";
        String fwVersion = staticInfo.firmwareVersion == null ? "unknown" : staticInfo.firmwareVersion;

        JSONObject jsonXYZ = new JSONObject();
        JSONObject jsonDevice = new JSONObject();
        JSONObject jsonDetail = new JSONObject();
        try {
            jsonDevice.put("class", staticInfo.deviceClass);
            jsonDevice.put("firmware", fwVersion);
            jsonDetail.put("uid", uid == null ? 0L : (long) uid);
            jsonDetail.put("action", action == null ? "unknown" : action);
            jsonDetail.put("sid", sid == null ? -1L : (long) sid);
            jsonXYZ.put("device", jsonDevice);
            jsonXYZ.put("detail", jsonDetail);
            jsonXYZ.put("OS", OS);
            jsonXYZ.put("app", app);
            jsonXYZ.put("date", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int[] flag = new int[]{0xFF, 0x01};
        String xyzText = jsonXYZ.toString();
        MidiEvent event = new MidiEvent(flag.length + xyzText.length(), 0, 0);
        event.push(flag);
        event.push(xyzText);
        return event;
    }

    private static MidiEvent makeDefaultTempoEvent() {
        int[] flag = new int[]{0xFF, 0x51};
        // Tempo meta event (FF 51) holding the Utils.bpmToMpp encoding of 120 beats per minute,
        // which matches the tempo that addMidiEvent assumes.
        int[] microsecondPerBeat = Utils.bpmToMpp(120L, 4L);
        MidiEvent event = new MidiEvent(flag.length + microsecondPerBeat.length, 0, 0);
        event.push(flag);
        event.push(microsecondPerBeat);
        return event;
    }
}
