// Stand-in for the piano (a device): its side of GUIDE's wire layout ("the piano's side of the
// wire"), independent of transport. It keeps its lights, settings and infos, answers the host's
// queries and commands, and sends keys and pedals played on it. Layout details it shares with the
// midicore stand-in (standin.midicore.ShadowMidiDevice): all lights 16 02 color [keepUSB]; adjust
// state 7F 2D adjusted finished; sensibility mode 7F 2A mode (answers set and query); static info
// flag bit 0 = adjust type, bit 1 = speaker; a set auto-shutdown time is reported as 2B 00 type.
package standin.piano;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.Constants.Command;
import com.soltevo.midicore.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the piano end of the host link. onHostMessage records each message, then routes SysEx by
 * its two command bytes to onSysex or onCommand and A2 messages to the key lights; these update
 * the kept infos and reply through answer. pressKey, releaseKey, pedal and finishAdjust send
 * messages without being asked. Every outgoing message passes through send, which turns the ints
 * into bytes and hands them to the consumer given to attach. Info answers come from encode, which
 * walks each object's fields by reflection.
 */
public class Piano {
    private final DeviceInfo.StaticInfo staticInfo = new DeviceInfo.StaticInfo();
    private final DeviceInfo.FeatureInfo featureInfo = new DeviceInfo.FeatureInfo();
    private DeviceInfo.KeyboardInfo keyboardInfo = defaultKeyboardInfo();
    private final DeviceInfo.EffectInfo effectInfo = new DeviceInfo.EffectInfo();
    private final DeviceInfo.TemposInfo temposInfo = new DeviceInfo.TemposInfo();
    private final DeviceInfo.DeviceVolumeInfo volumeInfo = new DeviceInfo.DeviceVolumeInfo();
    private final int[] lights = new int[128];
    private int minPitch = 21;
    private int autoShutdownTime = Constants.AutoShutdownTime.HALF_HOUR;
    private int sensibilityMode = Constants.SensibilityMode.STANDARD.value;
    private int midiVolume = 100;
    private boolean adjustable;
    private boolean speaker = true;
    private boolean adjusted;
    private boolean answering = true;
    private final List<byte[]> received = new ArrayList<>();
    private Consumer<byte[]> toHost;

    /**
     * @param deviceClass a Constants.DeviceClass value, goes in its static info
     */
    public Piano(int deviceClass) {
        staticInfo.deviceClass = deviceClass;
        staticInfo.deviceName = "Smart Piano";
        staticInfo.serialNumber = "SP0000001";
        staticInfo.deviceID = "0001";
        staticInfo.md5Str = "0";
        staticInfo.hardwareVersion = "1.0";
        staticInfo.firmwareVersion = "1.0.0";
        staticInfo.bootLoaderVersion = "1.0";
        staticInfo.soundbankVersion = "1.0";
        staticInfo.autoShutdownType = "1";
        staticInfo.date = "20240101";
        staticInfo.batch = "1";
        featureInfo.maxTempo = 127;
        featureInfo.minTempo = 30;
        featureInfo.keyCount = 88;
        featureInfo.pedalCount = 3;
        featureInfo.toneCount = 127;
        featureInfo.rightHandToneCount = 127;
        featureInfo.leftHandToneCount = 127;
        featureInfo.metronomeTypeCount = 8;
        featureInfo.powerCurveCount = 4;
        effectInfo.globalEffectSwitch = true;
        effectInfo.reverberationDepth = 64;
        effectInfo.chorusDepth = 32;
        volumeInfo.systemVolume = 100;
        volumeInfo.auxInVolume = 100;
        volumeInfo.micInVolume = 100;
        volumeInfo.usbAudioInVolume = 100;
    }

    /**
     * Answers isAdjustType true/false in its static info; default false.
     */
    public Piano adjustable(boolean adjustable) {
        this.adjustable = adjustable;
        return this;
    }

    /**
     * Answers hasSpeaker true/false in its static info; default true.
     */
    public Piano speaker(boolean speaker) {
        this.speaker = speaker;
        return this;
    }

    /**
     * false: never answers anything (the link stays connecting 101); default true.
     */
    public Piano answering(boolean answering) {
        this.answering = answering;
        return this;
    }

    public void pressKey(int key, int velocity) {
        send(0x90, key, velocity);
    }

    public void releaseKey(int key) {
        // Note on with velocity 0: the BLE-MIDI parser passes note-on only
        send(0x90, key, 0);
    }

    public void pedal(int controller, int value) {
        send(0xB0, controller, value);
    }

    /**
     * Adjusting done: adjusted, and reported to the host as adjust finished.
     */
    public void finishAdjust() {
        adjusted = true;
        sendSysex(0x7F, Command.QUERY_ADJUST_STATE, 1, 1);
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    /**
     * Mode chosen on the piano itself (Constants.SensibilityMode values); the host learns it by a query.
     */
    public Piano sensibility(int mode) {
        sensibilityMode = mode;
        return this;
    }

    /**
     * Last mode the host set (Constants.SensibilityMode values).
     */
    public int getSensibilityMode() {
        return sensibilityMode;
    }

    /**
     * MIDI volume the host set (09 01 volume).
     */
    public int getMidiVolume() {
        return midiVolume;
    }

    /**
     * Color of a key light as the host set it, 0 = off.
     */
    public int getLight(int key) {
        return lights[key];
    }

    /**
     * Every complete message the host sent, in order (copy).
     */
    public synchronized List<byte[]> received() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] message : received) {
            copy.add(message.clone());
        }
        return copy;
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /**
     * How the piano's bytes reach the host (one complete message per call).
     */
    public void attach(Consumer<byte[]> toHost) {
        this.toHost = toHost;
    }

    /**
     * One complete MIDI message (or SysEx F0..F7) from the host.
     */
    public void onHostMessage(byte[] message) {
        synchronized (this) {
            received.add(message.clone());
        }
        int status = message[0] & 0xFF;
        if (status == 0xF0) {
            // A SysEx shorter than 8 bytes, or one without this prefix, stays in received but is
            // otherwise ignored.
            if (message.length >= 8 && message[1] == 0x00 && message[2] == 0x20 && message[3] == 0x2B
                    && message[4] == 0x69) {
                // The last byte, the F7, is left out: F0 00 20 2B 69 hi lo d0 d1 F7 gives data
                // [d0, d1].
                int[] data = new int[message.length - 8];
                for (int i = 0; i < data.length; i++) {
                    data[i] = message[7 + i] & 0x7F;
                }
                onSysex(message[5] & 0x7F, message[6] & 0x7F, data);
            }
        } else if (status == 0xA2 && message.length >= 3) {
            // The key is masked to 0..127, so it always indexes the 128-entry lights array.
            lights[message[1] & 0x7F] = message[2] & 0x7F;
        }
        // 9x / 8x / Bx from the host are notes and pedals it plays (sound only).
    }

    private void onSysex(int hi, int lo, int[] data) {
        switch (hi << 8 | lo) {
            case 0x0000: // connect
            case 0x0100: // static info
                staticInfo.flag = (adjustable ? 1 : 0) | (speaker ? 2 : 0);
                answer(0x01, 0x00, encode(staticInfo));
                return;
            case 0x0001: // disconnect
                return;
            case 0x1D00:
                answer(0x1D, 0x00, minPitch);
                return;
            case 0x1D01:
                answer(0x1D, 0x01, encode(keyboardInfo));
                return;
            case 0x2B00:
                answer(0x2B, 0x00, autoShutdownTime);
                return;
            case 0x2B01:
                answer(0x2B, 0x01, encode(effectInfo));
                return;
            case 0x2B03:
                answer(0x2B, 0x03, encode(temposInfo));
                return;
            case 0x1500:
                autoShutdownTime = arg(data, 0);
                answer(0x2B, 0x00, autoShutdownTime);
                return;
            case 0x0901:
                midiVolume = arg(data, 0);
                return;
            case 0x1602:
                Arrays.fill(lights, arg(data, 0));
                return;
        }
        if (hi == 0x7F) {
            onCommand(lo, data);
        }
    }

    private void onCommand(int command, int[] p) {
        switch (command) {
            case Command.QUERY_DEV_FEATURE_INFO:
                answer(0x7F, command, encode(featureInfo));
                break;
            case Command.QUERY_DEV_VOLUME_INFO:
                answer(0x7F, command, encode(volumeInfo));
                break;
            case Command.SET_TONE_VOLUME:
                switch (arg(p, 0)) {
                    case Constants.PianoTone.RIGHT1: keyboardInfo.right1ToneVolumn = arg(p, 1); break;
                    case Constants.PianoTone.RIGHT2: keyboardInfo.right2ToneVolumn = arg(p, 1); break;
                    case Constants.PianoTone.LEFT: keyboardInfo.leftToneVolumn = arg(p, 1); break;
                }
                break;
            case Command.SET_TONE_SWITCH:
                switch (arg(p, 0)) {
                    case Constants.PianoTone.RIGHT1: keyboardInfo.right1ToneSwitch = arg(p, 1) != 0; break;
                    case Constants.PianoTone.RIGHT2: keyboardInfo.right2ToneSwitch = arg(p, 1) != 0; break;
                    case Constants.PianoTone.LEFT: keyboardInfo.leftToneSwitch = arg(p, 1) != 0; break;
                }
                break;
            case Command.SET_TONE_SELECT: {
                DeviceInfo.KeyboardInfo.ToneInfo tone = arg(p, 0) == Constants.PianoTone.LEFT
                        ? keyboardInfo.leftToneInfo
                        : arg(p, 0) == Constants.PianoTone.RIGHT2 ? keyboardInfo.right2ToneInfo : keyboardInfo.right1ToneInfo;
                tone.MSB = arg(p, 1);
                tone.LSB = arg(p, 2);
                tone.PROGRAM = arg(p, 3);
                break;
            }
            case Command.SET_SEPARATOR:
                keyboardInfo.separationPoint = arg(p, 0);
                break;
            case Command.SET_POWER_RESPONSE:
                keyboardInfo.powerResponseSwitch = arg(p, 0) != 0;
                break;
            case Command.SET_POWER_VALUE:
                keyboardInfo.powerValue = arg(p, 0);
                break;
            case Command.SET_POWER_CURVE:
                keyboardInfo.powerCurveType = arg(p, 0);
                break;
            case Command.SET_MOVE_PITCH:
                keyboardInfo.movePitch = arg(p, 0);
                break;
            case Command.SWITCH_PIANO_SOUND:
                keyboardInfo.keyboardMuteSwitch = arg(p, 0) == 0;
                break;
            case Command.RESET_TONE:
                keyboardInfo = defaultKeyboardInfo();
                break;
            case Command.SET_GLOBAL_EFFECT:
                effectInfo.globalEffectSwitch = arg(p, 0) != 0;
                break;
            case Command.SET_REVERB_DEPTH:
                effectInfo.reverberationDepth = arg(p, 0);
                break;
            case Command.SET_CHORUS_DEPTH:
                effectInfo.chorusDepth = arg(p, 0);
                break;
            case Command.SET_REVERB_TYPE:
                effectInfo.reverberationType = arg(p, 0);
                break;
            case Command.SET_CHORUS_TYPE:
                effectInfo.chorusType = arg(p, 0);
                break;
            case Command.SET_MIC_IN_VOLUME:
                volumeInfo.micInVolume = arg(p, 0);
                break;
            case Command.SET_SENSIBILITY_MODE:
                sensibilityMode = arg(p, 0);
                answer(0x7F, Command.QUERY_SENSIBILITY_MODE, sensibilityMode);
                break;
            case Command.QUERY_SENSIBILITY_MODE:
                answer(0x7F, Command.QUERY_SENSIBILITY_MODE, sensibilityMode);
                break;
            case Command.RESET_ADJUST_STATE:
                adjusted = false;
                answer(0x7F, Command.QUERY_ADJUST_STATE, 0, 0);
                break;
            case Command.START_ADJUST_LITE:
            case Command.CANCEL_ADJUST_LITE:
            case Command.QUERY_ADJUST_STATE:
                answer(0x7F, Command.QUERY_ADJUST_STATE, adjusted ? 1 : 0, 0);
                break;
            // PAUSE, TURN_OFF_ALL_SOUND, TURN_OFF_ALL_CONTROLLERS, SAVE_THRESHOLD_VALUE: nothing to keep.
        }
    }

    /**
     * A missing argument reads as 0, so a short command never throws: SET_TONE_SELECT sent with
     * only a tone byte sets MSB, LSB and PROGRAM to 0.
     */
    private static int arg(int[] data, int index) {
        return index < data.length ? data[index] : 0;
    }

    private static DeviceInfo.KeyboardInfo defaultKeyboardInfo() {
        DeviceInfo.KeyboardInfo info = new DeviceInfo.KeyboardInfo();
        info.separationPoint = 54;
        info.right1ToneSwitch = true;
        info.leftToneVolumn = 100;
        info.right1ToneVolumn = 100;
        info.right2ToneVolumn = 100;
        info.movePitch = 64;
        info.mainPitch = 64;
        info.powerResponseSwitch = true;
        info.powerValue = 64;
        info.leftToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        info.right1ToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        info.right2ToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        return info;
    }

    /**
     * answering(false) silences only this path; finishAdjust, keys and pedals still go out through
     * sendSysex or send.
     */
    private void answer(int hi, int lo, int... data) {
        if (answering) {
            sendSysex(hi, lo, data);
        }
    }

    private void sendSysex(int hi, int lo, int... data) {
        int[] message = new int[data.length + 8];
        message[0] = 0xF0;
        message[1] = 0x00;
        message[2] = 0x20;
        message[3] = 0x2B;
        message[4] = 0x69;
        message[5] = hi;
        message[6] = lo;
        System.arraycopy(data, 0, message, 7, data.length);
        message[message.length - 1] = 0xF7;
        send(message);
    }

    /**
     * Before attach is called, every outgoing message, answers included, is dropped.
     */
    private void send(int... message) {
        Consumer<byte[]> host = toHost;
        if (host == null) {
            return;
        }
        byte[] bytes = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            bytes[i] = (byte) message[i];
        }
        host.accept(bytes);
    }

    /**
     * The fields of an info in declaration order: numbers one 7-bit byte, booleans 0/1, strings
     * ASCII ending in 0, nested objects their own fields.
     */
    private static int[] encode(Object info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(info, out);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        byte[] bytes = out.toByteArray();
        int[] data = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = bytes[i];
        }
        return data;
    }

    private static void encode(Object info, ByteArrayOutputStream out) throws IllegalAccessException {
        for (Field field : info.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = field.get(info);
            // Only the low 7 bits are kept, so 200 is sent as 72 and -1 as 127.
            if (type == int.class) {
                out.write((Integer) value & 0x7F);
            } else if (type == boolean.class) {
                out.write((Boolean) value ? 1 : 0);
            } else if (type == String.class) {
                byte[] text = value == null ? new byte[0] : ((String) value).getBytes(StandardCharsets.US_ASCII);
                out.write(text, 0, text.length);
                out.write(0);
            } else {
                encode(value, out);
            }
        }
    }
}
