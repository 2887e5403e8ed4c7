// Stand-in for the prebuilt midicore library: MidiDevice's native methods as a Robolectric shadow.
// It keeps the device state and speaks GUIDE's wire layout ("the piano's side of the wire"):
// commands go out through MidiDevice.sendMidi while isDevValidated() allows, the piano's messages
// come back through onNativeReceiveMidiData, events reach Java through MidiDevice.onMidiEvent.
// Layout details this stand-in fixes (the piano stand-in keeps to them): all lights on/off is
// 16 02 color / 16 02 00 keepUSB; the adjust state is 7F 2D adjusted finished (finished=1 is the
// piano's report that adjusting ended -> event 14); the sensibility mode is 7F 2A mode; static
// info flag bit 0 = adjust type, bit 1 = has speaker. Connecting ends with the static info, or for
// an adjust type with the adjust state asked after it. Parameters are sent as 7-bit values.
// Everything runs on the caller's thread; MidiDeviceResetter clears the state after each test.
package standin.midicore;

import com.soltevo.midicore.Constants.Command;
import com.soltevo.midicore.Constants.ConnectState;
import com.soltevo.midicore.Constants.Event;
import com.soltevo.midicore.Constants.SensibilityMode;
import com.soltevo.midicore.DeviceInfo;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.internal.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(MidiDevice.class)
public class ShadowMidiDevice {
    private static final int SYSEX_STATIC_INFO = 0x0100;
    private static final int SYSEX_MIN_PITCH = 0x1D00;
    private static final int SYSEX_KEYBOARD_INFO = 0x1D01;
    private static final int SYSEX_AUTO_SHUTDOWN_TIME = 0x2B00;
    private static final int SYSEX_EFFECT_INFO = 0x2B01;
    private static final int SYSEX_TEMPOS_INFO = 0x2B03;
    private static final int SYSEX_FEATURE_INFO = 0x7F00 | Command.QUERY_DEV_FEATURE_INFO;
    private static final int SYSEX_VOLUME_INFO = 0x7F00 | Command.QUERY_DEV_VOLUME_INFO;
    private static final int SYSEX_SENSIBILITY_MODE = 0x7F00 | Command.QUERY_SENSIBILITY_MODE;
    private static final int SYSEX_ADJUST_STATE = 0x7F00 | Command.QUERY_ADJUST_STATE;

    @RealObject
    private MidiDevice real;

    private int state = ConnectState.DISCONNECT;
    private boolean validated;
    private boolean paused;
    /**
     * The piano's last message per SysEx code (hi << 8 | lo): the data between hi lo and F7.
     */
    private final Map<Integer, byte[]> answers = new HashMap<>();
    private final int[] cachedLights = new int[128];
    private ByteArrayOutputStream sysex;

    @Implementation
    protected boolean hasSpeaker() {
        return (staticInfoFlag() & 2) != 0;
    }

    @Implementation
    protected int getConnectState() {
        return state;
    }

    @Implementation
    protected boolean isValidated() {
        return validated;
    }

    @Implementation
    protected int getDevMinPitch() {
        return answerValue(SYSEX_MIN_PITCH, 0);
    }

    @Implementation
    protected boolean getDevStaticInfo(DeviceInfo.StaticInfo staticInfo) {
        return fill(SYSEX_STATIC_INFO, staticInfo);
    }

    @Implementation
    protected boolean getDevFeatureInfo(DeviceInfo.FeatureInfo featureInfo) {
        return fill(SYSEX_FEATURE_INFO, featureInfo);
    }

    @Implementation
    protected boolean getDevKeyboardInfo(DeviceInfo.KeyboardInfo keyboardInfo) {
        return fill(SYSEX_KEYBOARD_INFO, keyboardInfo);
    }

    @Implementation
    protected boolean getDevTemposInfo(DeviceInfo.TemposInfo temposInfo) {
        return fill(SYSEX_TEMPOS_INFO, temposInfo);
    }

    @Implementation
    protected boolean getDevEffectInfo(DeviceInfo.EffectInfo effectInfo) {
        return fill(SYSEX_EFFECT_INFO, effectInfo);
    }

    @Implementation
    protected int getDevAutoShutdownTimeType() {
        return answerValue(SYSEX_AUTO_SHUTDOWN_TIME, 0);
    }

    @Implementation
    protected boolean getAdjustState() {
        return answerValue(SYSEX_ADJUST_STATE, 0) != 0;
    }

    @Implementation
    protected int getSensibilityMode() {
        return answerValue(SYSEX_SENSIBILITY_MODE, SensibilityMode.STANDARD.value);
    }

    @Implementation
    protected boolean getDevVolumeInfo(DeviceInfo.DeviceVolumeInfo deviceVolumeInfo) {
        return fill(SYSEX_VOLUME_INFO, deviceVolumeInfo);
    }

    @Implementation
    protected boolean isPause() {
        return paused;
    }

    @Implementation
    protected boolean isAdjustType() {
        return (staticInfoFlag() & 1) != 0;
    }

    @Implementation
    protected void onNativeAttached() {
        Connection connection = ReflectionHelpers.getField(real, "connection");
        validated = connection != null && connection.isValidated();
        answers.clear();
        sysex = null;
        command(Command.CONNECT);
    }

    @Implementation
    protected void onNativeDetached() {
        sysex = null;
        // validated and the answers stay, so the app can still name the device that left.
        setState(ConnectState.DISCONNECT);
    }

    @Implementation
    protected void onNativeReceiveMidiData(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            if (sysex != null) {
                sysex.write(b);
                i++;
                if (b == 0xF7) {
                    byte[] message = sysex.toByteArray();
                    sysex = null;
                    onSysex(message);
                }
            } else if (b == 0xF0) {
                sysex = new ByteArrayOutputStream();
                sysex.write(b);
                i++;
            } else {
                int length = (b & 0xE0) == 0xC0 ? 2 : 3; // Cx, Dx carry one data byte
                if (b < 0x80 || b > 0xEF || i + length > data.length) {
                    i++;
                    continue;
                }
                onChannelMessage(b & 0xF0, data[i + 1] & 0x7F, length == 3 ? data[i + 2] & 0x7F : 0);
                i += length;
            }
        }
    }

    @Implementation
    protected void performCommand(int command, int[] params) {
        command(command, params);
    }

    private void command(int command, int... params) {
        int[] p = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            p[i] = params[i] & 0x7F;
        }
        switch (command) {
            case Command.CONNECT:
                if (ReflectionHelpers.getField(real, "connection") != null) {
                    setState(ConnectState.CONNECTING);
                }
                sendSysex(0x00, 0x00, 0x55, 0x79);
                break;
            case Command.DISCONNECT:
                sendSysex(0x00, 0x01, 0x55, 0x79);
                setState(ConnectState.DISCONNECT);
                break;
            case Command.QUERY_DEV_STATIC_INFO:
                sendSysex(0x01, 0x00);
                break;
            case Command.QUERY_DEV_MIN_PITCH:
                sendSysex(0x1D, 0x00);
                break;
            case Command.QUERY_DEV_KEYBOARD_INFO:
                sendSysex(0x1D, 0x01);
                break;
            case Command.QUERY_DEV_AUTO_SHUTDOWN_TIME:
                sendSysex(0x2B, 0x00);
                break;
            case Command.QUERY_DEV_EFFECT_INFO:
                sendSysex(0x2B, 0x01);
                break;
            case Command.QUERY_DEV_TEMPOS_INFO:
                sendSysex(0x2B, 0x03);
                break;
            case Command.SET_AUTO_SHUTDOWN_TIME:
                sendSysex(0x15, 0x00, p[0]);
                break;
            case Command.SET_MIDI_VOLUME:
                sendSysex(0x09, 0x01, p[0]);
                break;
            case Command.TURN_ON_LIGHT:
                cachedLights[p[0]] = p[1];
                send(0xA2, p[0], p[1]);
                break;
            case Command.TURN_OFF_LIGHT:
                cachedLights[p[0]] = 0;
                send(0xA2, p[0], 0);
                break;
            case Command.TURN_ON_ALL_LIGHTS:
                sendSysex(0x16, 0x02, p[0]);
                break;
            case Command.TURN_OFF_ALL_LIGHTS:
                Arrays.fill(cachedLights, 0);
                sendSysex(0x16, 0x02, 0, p[0]);
                break;
            case Command.TURN_ON_ALL_CACHED_LIGHTS:
                for (int key = 0; key < cachedLights.length; key++) {
                    if (cachedLights[key] != 0) {
                        send(0xA2, key, cachedLights[key]);
                    }
                }
                break;
            case Command.PRESS_KEY:
                send(0x90, p[0], p[1]);
                break;
            case Command.RELEASE_KEY:
                send(0x80, p[0], p[1]);
                break;
            case Command.SET_PEDAL_ON:
                send(0xB0, p[0], 0x7F);
                break;
            case Command.SET_PEDAL_OFF:
                send(0xB0, p[0], 0);
                break;
            default:
                if (command == Command.PAUSE) {
                    paused = p[0] != 0;
                }
                int[] data = new int[p.length + 2];
                data[0] = 0x7F;
                data[1] = command;
                System.arraycopy(p, 0, data, 2, p.length);
                sendSysex(data);
                break;
        }
    }

    private void onChannelMessage(int status, int data1, int data2) {
        switch (status) {
            case 0x90:
                if (data2 != 0) {
                    fire(Event.PRESS_KEY, data1, data2);
                } else {
                    fire(Event.RELEASE_KEY, data1, 0);
                }
                break;
            case 0x80:
                fire(Event.RELEASE_KEY, data1, data2);
                break;
            case 0xB0:
                if (data1 == 64 || data1 == 66 || data1 == 67) {
                    fire(data2 >= 64 ? Event.PRESS_PEDAL : Event.RELEASE_PEDAL, data1, data2);
                }
                break;
        }
    }

    private void onSysex(byte[] message) {
        if (message.length < 8 || message[1] != 0x00 || message[2] != 0x20 || message[3] != 0x2B
                || message[4] != 0x69) {
            return;
        }
        int code = (message[5] & 0x7F) << 8 | (message[6] & 0x7F);
        byte[] data = Arrays.copyOfRange(message, 7, message.length - 1);
        answers.put(code, data);
        switch (code) {
            case SYSEX_STATIC_INFO:
                // The static info that answers the connect request completes the connection; an
                // adjustable piano is first asked for its adjust state.
                if (state == ConnectState.CONNECTING && isAdjustType()) {
                    command(Command.QUERY_ADJUST_STATE);
                } else if (state == ConnectState.CONNECTING) {
                    setState(ConnectState.CONNECTED);
                } else {
                    fire(Event.GET_DEV_STATIC_INFO);
                }
                break;
            case SYSEX_MIN_PITCH:
                fire(Event.GET_DEV_MIN_PITCH, value(data, 0));
                break;
            case SYSEX_KEYBOARD_INFO:
                fire(Event.GET_DEV_KEYBOARD_INFO);
                break;
            case SYSEX_AUTO_SHUTDOWN_TIME:
                fire(Event.GET_DEV_AUTO_SHUTDOWN_TIME, value(data, 0));
                break;
            case SYSEX_EFFECT_INFO:
                fire(Event.GET_DEV_EFFECT_INFO);
                break;
            case SYSEX_TEMPOS_INFO:
                fire(Event.GET_DEV_TEMPOS_INFO);
                break;
            case SYSEX_FEATURE_INFO:
                fire(Event.GET_DEV_FEATURE_INFO);
                break;
            case SYSEX_VOLUME_INFO:
                fire(Event.GET_DEV_VOLUME_INFO);
                break;
            case SYSEX_ADJUST_STATE:
                if (state == ConnectState.CONNECTING) {
                    setState(ConnectState.CONNECTED);
                } else if (value(data, 1) != 0) {
                    fire(Event.ADJUST_LITE_FINISHED);
                }
                break;
        }
    }

    private void sendSysex(int... data) {
        int[] message = new int[data.length + 6];
        message[0] = 0xF0;
        message[1] = 0x00;
        message[2] = 0x20;
        message[3] = 0x2B;
        message[4] = 0x69;
        System.arraycopy(data, 0, message, 5, data.length);
        message[message.length - 1] = 0xF7;
        send(message);
    }

    private void send(int... message) {
        if (!(Boolean) ReflectionHelpers.callInstanceMethod(real, "isDevValidated")) {
            return;
        }
        byte[] bytes = new byte[message.length];
        for (int i = 0; i < message.length; i++) {
            bytes[i] = (byte) message[i];
        }
        real.sendMidi(bytes);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            fire(newState);
        }
    }

    private void fire(int event, int... params) {
        ReflectionHelpers.callInstanceMethod(real, "onMidiEvent",
                ClassParameter.from(int.class, event), ClassParameter.from(int[].class, params));
    }

    /**
     * Back to a fresh process (see MidiDeviceResetter).
     */
    void reset() {
        state = ConnectState.DISCONNECT;
        validated = false;
        paused = false;
        answers.clear();
        Arrays.fill(cachedLights, 0);
        sysex = null;
    }

    private int staticInfoFlag() {
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        return fill(SYSEX_STATIC_INFO, info) ? info.flag : 0;
    }

    private int answerValue(int code, int unknown) {
        byte[] data = answers.get(code);
        return data == null ? unknown : value(data, 0);
    }

    private static int value(byte[] data, int index) {
        return index < data.length ? data[index] & 0x7F : 0;
    }

    private boolean fill(int code, Object info) {
        byte[] data = answers.get(code);
        if (data == null) {
            return false;
        }
        try {
            decode(data, new int[]{0}, info);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * The fields of the info class in declaration order: numbers one 7-bit byte, booleans 0/1,
     * strings ASCII ending in 0, nested objects their own fields; missing bytes read as 0.
     */
    private static void decode(byte[] data, int[] pos, Object info) throws ReflectiveOperationException {
        for (Field field : info.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == int.class) {
                field.setInt(info, pos[0] < data.length ? data[pos[0]++] & 0x7F : 0);
            } else if (type == boolean.class) {
                field.setBoolean(info, pos[0] < data.length && data[pos[0]++] != 0);
            } else if (type == String.class) {
                int start = pos[0];
                while (pos[0] < data.length && data[pos[0]] != 0) {
                    pos[0]++;
                }
                field.set(info, new String(data, start, pos[0] - start, StandardCharsets.US_ASCII));
                pos[0]++;
            } else {
                Object nested = type.getDeclaredConstructor().newInstance();
                decode(data, pos, nested);
                field.set(info, nested);
            }
        }
    }
}
