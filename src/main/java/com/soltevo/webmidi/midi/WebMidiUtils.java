/*
 * Connects web-side MIDI traffic to the MidiDevice singleton. getMidiDataFromSendBuf turns a
 * bracketed list of numbers into bytes. The two send methods take such bytes and call the matching
 * MidiDevice method, choosing SysEx commands by message length and note or light commands by
 * status byte. The remaining methods build JSON descriptions of a device, format bytes as hex for
 * the logs in this package, and scale a volume value.
 */
package com.soltevo.webmidi.midi;

import android.util.Log;

import com.soltevo.midicore.MidiDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebMidiUtils {
    private static final String TAG = "LabUtils";

    /**
     * These codes are compared with bytes 5 and 6 of a nine-byte SysEx in sendMidiSystemExclusive.
     */
    public static final int SYSEX_CMD_QUERY_MIN_PITCH = 0x1D00;// 最低琴键
    public static final int SYSEX_CMD_EFFECT_CONFIG_INFO = 0x2B01;// 主动配置效果配置
    public static final int SYSEX_CMD_QUERY_KEY_CONFIG_INFO = 0x1D01;// 主动配置键盘配置
    public static final int SYSEX_CMD_TEMPOS_CONFIG_INFO = 0x2B03;// 主动配置节奏配置
    public static final int SYSEX_CMD_POWER_OFF_INFO = 0x2B00;// 主动请求关机时间
    public static final int SYSEX_CMD_AUTO_SHUTDOWN_TIME=0x1500;       //自动关机

    public static final int SYSEX_CMD_QUERY_DEV_STATIC_INFO = 0x0100; // 主动查询设备配置信息
    public static final int SYSEX_CMD_QUERY_DEV_CONFIG_INFO = 0x0101; // 上报设备配置信息

    public static final int SYSEX_CMD_MIDI_IN_VOLUME = 0x0901;//设置midi音量
    public static final int SYSEX_CMD_LIGHT_ALL = 0x1602;

    /**
     * SYSEX_CMD_CONNECT and SYSEX_CMD_DISCONNECT are compared with the value built from bytes 5 to
     * 8 of a SysEx longer than nine bytes.
     */
    public static final long SYSEX_CMD_TYPE = 0xF000202B69L;
    public static final long SYSEX_CMD_CONNECT = 0x000000005579L;
    public static final long SYSEX_CMD_DISCONNECT = 0x000000015579L;

    /**
     * Compared with the whole status byte, so the press and release codes match only channel 0.
     */
    public static final int MIDI_CMD_PRESSED = 0x90;// 0x90 按下编号+力度
    public static final int MIDI_CMD_RELEASED = 0x80;// 0x80 释放编号+力度
    public static final int MIDI_CMD_LIGHT = 0xA2;// 0xa2 灯号+颜色


    /**
     * 将 "[a,b,c]" 形式的字符串中括号内的数字解析为字节数组；数字旁可有空格，空括号得 null
     */
    public static byte[] getMidiDataFromSendBuf(String send_buf) {
        if (send_buf == null || send_buf.isEmpty()) {
            return null;
        }

        // Only the first '[' and the first ']' are used, and anything outside them is ignored.
        int openBracket = send_buf.indexOf('[');
        int closeBracket = send_buf.indexOf(']');

        if (openBracket == -1 || closeBracket == -1 || openBracket >= closeBracket) {
            return null;
        }

        send_buf = send_buf.substring(openBracket + 1, closeBracket).trim();
        if (send_buf.isEmpty()) {
            return null;
        }
        String[] numbers = send_buf.split(",");
        byte[] values = new byte[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Each number is cast to a byte, so 200 becomes -56; a token that is not an integer,
            // such as the empty one in "[1,,2]", makes Integer.parseInt throw
            // NumberFormatException.
            values[i] = (byte) Integer.parseInt(numbers[i].trim());
        }
        return values;
    }

    /**
     * 处理高端系统命令
     *
     * @param rawData
     */
    public static void sendMidiSystemExclusive(byte[] rawData) {
        // Length picks the format. Ten or more bytes read a four-byte command from bytes 5 to 8,
        // and exactly nine bytes read a two-byte command from bytes 5 and 6 with byte 7 as its
        // argument. Anything shorter is logged and ignored.
        if (rawData.length > 9) {// 高端
            // Bytes 00 00 55 79 give 0x5579, matching SYSEX_CMD_CONNECT, and 00 01 55 79 give
            // 0x15579, matching SYSEX_CMD_DISCONNECT.
            final long cmd = (rawData[5] << 24)
                    | (rawData[6] << 16)
                    | (rawData[7] << 8)
                    | rawData[8];
            if (SYSEX_CMD_CONNECT == cmd) {
                Log.w(TAG, "sendMidiSystemExclusive: connect!");
                MidiDevice.getInstance().connect();
            } else if (SYSEX_CMD_DISCONNECT == cmd) {
                Log.w(TAG, "sendMidiSystemExclusive: disconnect!");
                MidiDevice.getInstance().disconnect();
            } else {
                Log.w(TAG, "sendMidiSystemExclusive: ignore command!len[" + rawData.length + "]");
            }
        } else if (rawData.length > 8) {//基础
            // Bytes 09 01 give 0x0901, so byte 7 is passed to setMidiVolume.
            int cmd = ((rawData[5] << 8) | (rawData[6]));
            switch (cmd) {
                case SYSEX_CMD_MIDI_IN_VOLUME: {
                    MidiDevice.getInstance().setMidiVolume(rawData[7]);
                    break;
                }
                case SYSEX_CMD_QUERY_MIN_PITCH: {
                    MidiDevice.getInstance().queryDevMinPitch();
                    break;
                }
                case SYSEX_CMD_QUERY_KEY_CONFIG_INFO: {
                    MidiDevice.getInstance().queryDevKeyboardInfo();
                    break;
                }
                case SYSEX_CMD_QUERY_DEV_STATIC_INFO: {
                    MidiDevice.getInstance().queryDevStaticInfo();
                    break;
                }
                case SYSEX_CMD_AUTO_SHUTDOWN_TIME:{
                    MidiDevice.getInstance().setAutoShutdownTime(rawData[7]);
                    break;
                }
                case SYSEX_CMD_LIGHT_ALL:{
                    // A byte 7 of zero turns every light off; any other value is passed to
                    // turnOnAllLights.
                    if(rawData[7] == 0){
                        MidiDevice.getInstance().turnOffAllLights(false);
                    }else{
                        MidiDevice.getInstance().turnOnAllLights(rawData[7]);
                    }
                    break;
                }
                case SYSEX_CMD_EFFECT_CONFIG_INFO: {
                    MidiDevice.getInstance().queryDevEffectInfo();
                    break;
                }
                case SYSEX_CMD_TEMPOS_CONFIG_INFO: {
                    MidiDevice.getInstance().queryDevTemposInfo();
                    break;
                }
                case SYSEX_CMD_POWER_OFF_INFO: {
                    MidiDevice.getInstance().queryDevAutoShutdownTime();
                    break;
                }
                default: {
                    Log.e(TAG, "sendMidiSystemExclusive: unknown System Exclusive command!!len[" + rawData.length + "]");
                    break;
                }
            }
        } else {
            Log.w(TAG, "ignore mid System Exclusive command!!len[" + rawData.length + "]");
        }
    }

    /**
     * 处理按键和灯光命令
     *
     * @param rawData
     */
    public static void sendMidiSystemCommonMessage(byte[] rawData) {
        // Messages under three bytes are ignored, even a release, which does not use its third
        // byte.
        if (rawData.length < 3) {
            Log.w(TAG, "ignore sendMidiSystemCommonMessage!len[" + rawData.length + "]");
            return;
        }

        switch (0xFF& rawData[0]) { // command + channel
            // A press passes note and velocity, a release passes only the note, and both pass a
            // fixed 0 as the last argument.
            case MIDI_CMD_PRESSED:
                MidiDevice.getInstance().pressKey(rawData[1], rawData[2], 0);
                break;
            case MIDI_CMD_RELEASED:
                MidiDevice.getInstance().releaseKey(rawData[1], 0);
                break;
            // Byte 2 equal to 0 turns light byte 1 off; timestamped packets whose third byte is
            // 0xA2 are dropped by WebMidiParser.parse rather than decoded.
            case MIDI_CMD_LIGHT:
                if (rawData[2] == 0) {
                    MidiDevice.getInstance().turnOffLight(rawData[1]);
                } else {
                    MidiDevice.getInstance().turnOnLight(rawData[1], rawData[2]);
                }
                break;
            default:
                Log.w(TAG, "default: ignore sendMidiSystemCommonMessage!len[" + rawData.length + "]" + (0xFF & rawData[0]) + "]");
                break;
        }
    }
    /**
     * 创建设备信息Array
     */
    public static JSONArray createDeviceInfoArray(String name, int id) {
        // Wraps an object of the same shape as createDeviceInfo's in a one-element array; the
        // array is created only after every put succeeds, so a JSONException returns null.
        JSONArray jsonArray = null;
        JSONObject jobj = null;

        try {
            jobj = new JSONObject();
            jobj.put("id", id);
            jobj.put("manufacturer", name);
            jobj.put("name", name);
            jobj.put("version", 0);

            jsonArray = new JSONArray();
            jsonArray.put(jobj);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * 创建设备信息
     */
    public static JSONObject createDeviceInfo(String name, int id) {
        // The name is used as both manufacturer and name, with version 0; on a JSONException the
        // object built so far is returned, possibly missing fields.
        JSONObject jobj = null;

        try {
            jobj = new JSONObject();
            jobj.put("id", id);
            jobj.put("manufacturer", name);
            jobj.put("name", name);
            jobj.put("version", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jobj;
    }

    /**
     * Returns the bytes as a lowercase hex string, or null for null or empty input.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        String hexString;
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase digits, zero padded: {0x90, 0x0A} gives "900a".
            hexString = Integer.toHexString(bytes[i] & 0xFF);
            if (hexString.length() < 2) {
                builder.append(0);
            }
            builder.append(hexString);
        }
        return builder.toString();
    }

    /**
     * Raises a volume along a curve that leaves 0 and 127 unchanged, computing v + (127 - v) / 127
     * * v and truncating it to a byte, so 64 becomes 64 + 31.75, which is 95.
     */
    public static byte enlargeVirtualMidiVolume(byte volume) {
        if(volume == 0){
            return volume;
        }
        return (byte) (volume+( ( 127- volume)/ (double)127 * volume));
    }
}
