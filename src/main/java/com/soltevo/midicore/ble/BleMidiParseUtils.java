package com.soltevo.midicore.ble;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public class BleMidiParseUtils {
    private final static String TAG = "BleMidiParseUtils";

    private static final int TIMESTAMP_UNKNOWN = -1;
    private static ArrayList<Byte> sysData = new ArrayList<>();
    /**
     * A single shared buffer is used for 2- and 3-byte events. Listeners of 3-byte events receive
     * this same array, and the next event overwrites it, so they must copy it if they need to keep
     * it; a 2-byte event is handed on as a copy of its own length.
     */
    private static byte[] parsedData = new byte[3];
    private static final int MIDI_STATE_TIMESTAMP = 0;
    private static final int MIDI_STATE_WAIT = 1;
    private static final int MIDI_STATE_SIGNAL_2BYTES_2 = 21;
    private static final int MIDI_STATE_SIGNAL_3BYTES_2 = 31;
    private static final int MIDI_STATE_SIGNAL_3BYTES_3 = 32;
    private static final int MIDI_STATE_SIGNAL_SYSEX = 41;
    private static int midiState = MIDI_STATE_TIMESTAMP;
    private static int timestamp = TIMESTAMP_UNKNOWN;
    private static int midiEventKind = 0x00;

    public static void parse(@NonNull byte[] data, BleMidiParserListener listener){
        // All parser state is static and shared. Locking on sysData serialises parse and
        // resetStatus across threads and callers.
        synchronized(sysData){
            Log.w(TAG, "parse["+bytesToHexString(data)+"]["+midiState+"]");
            // Packets shorter than two bytes are ignored entirely.
            if(data.length>=2) {
                // A BLE MIDI packet starts with a header byte and a timestamp byte, and both have
                // bit 7 set. If the first two bytes are not both of this form, the packet is taken
                // as a continuation of a running stream.
                boolean isHeader = ((data[0] & 0x80) == 0x80)&&((data[1] & 0x80) == 0x80);
                if(isHeader){
                    // Header packets whose third byte is 0xA2 (a key light command) are dropped
                    // whole, and the parser state is left unchanged.
                    if(data.length>2&&(data[2] & 0xff) == 0xa2){
                        Log.w(TAG, "Ble skip a2 command");
                        return;
                    }
                    // A header packet that starts a new message ends a SysEx whose terminator was
                    // lost.
                    if(data.length>2&&midiState==MIDI_STATE_SIGNAL_SYSEX&&(data[2] & 0xff)<0xF7){
                        midiState = MIDI_STATE_TIMESTAMP;
                    }
                }else{//ignore 1st data for running mode
                    // A continuation packet has no timestamp byte, so the timestamp state is
                    // skipped and parsing goes straight to the command. Any other state keeps
                    // going, which lets a SysEx span packets.
                    if(midiState==MIDI_STATE_TIMESTAMP) {
                        midiState = MIDI_STATE_WAIT;
                    }
                }
                for (int i = 0; i < data.length; i++) {
                    // The header (first byte) gives its high bits to every timestamp of the
                    // packet; each message after the first has only its own low timestamp byte.
                    if(isHeader&&midiState==MIDI_STATE_TIMESTAMP){
                        timestamp = i == 0 ? TIMESTAMP_UNKNOWN : data[0] & 0xFF;
                    }
                    parseMidiEvent(data[i], listener);
                }
            }
        }
    }

    public  static void resetStatus(){
        synchronized (sysData){
            resetData();
        }
    }

    private static void parseMidiEvent(byte midiData, BleMidiParserListener listener){
        int data = midiData&0xFF;
        switch (midiState ){
            case MIDI_STATE_TIMESTAMP:{ // 0: Timestamp状态
                if((midiData&0x80)==0x80){ // 数据为Timestamp(时间戳)
                    if(timestamp==TIMESTAMP_UNKNOWN){ // 此时Timestamp处于未知状态，赋值此数据为Timestamp
                        timestamp = data;
                    }else { // 拼接2byte的Timestamp
                        // This combines the header's low 6 bits with the timestamp's low 7 bits.
                        // For example, header 0x81 and timestamp 0x85 give (1<<7)|5 = 133.
                        timestamp = ((timestamp&0x3F)<<7)|(data&0x7F);
                        midiState = MIDI_STATE_WAIT; // 状态转为:等待MIDI CMD解析
                    }
                }else{ // 数据为实际MIDI CMD
                    midiState = MIDI_STATE_WAIT; // 状态转为:等待解析
                    timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                }

                // Any SysEx bytes collected so far are discarded whenever the parser passes
                // through the timestamp state.
                sysData.clear();
                break;
            }
            case MIDI_STATE_WAIT:{ // 1:等待MIDI CMD解析
                int commandType = data&0xF0;
                switch (commandType){
                    case 0x80: // 8
                    case 0x90: // 9
                    case 0xA0: // a
                    case 0xB0: {// b
                        // Of the 0x8n–0xBn commands, only Note On on channels 0–2 and Control
                        // Change on channel 0 are accepted. Note Off, aftertouch and other
                        // channels are dropped.
                        switch (data){ // 检查MIDI CMD是否有效且受支持
                            case 0x90: // Note on
                            case 0x91:
                            case 0x92:
                            case 0xB0: // Control Change
                            {
                                parsedData[0] = (byte)data; // MIDI DATA[0]: CMD
                                midiEventKind = data; // 记录: MIDI Kind
                                midiState = MIDI_STATE_SIGNAL_3BYTES_2; // 状态转为:解析MIDI DATA[1,2]
                            }
                            break;
                            default: // 非标准MIDI数据，丢弃
                                midiState = MIDI_STATE_WAIT; // 状态转为:继续等待MIDI CMD解析
                                break;
                        }
                    }
                    break;
                    // Program Change and Channel Pressure are accepted on every channel.
                    case 0xC0: // c
                    case 0xD0: {// d
                        parsedData[0] = (byte)data; // MIDI DATA[0]: CMD
                        midiEventKind = data; // 记录: MIDI Kind
                        midiState = MIDI_STATE_SIGNAL_2BYTES_2; // 状态转为:解析MIDI DATA[1]
                    }
                    break;
                    // Status bytes in the 0xEn range (pitch bend) hit the default below and are
                    // dropped, even though the later states list 0xE0.
                    case 0xF0: { // f System
                        switch (data){
                            case 0xF1: // MIDI Time Code (MTC) Quarter Frame
                            case 0xF3: // Song Select
                            {
                                parsedData[0] = (byte)data; // MIDI DATA[0]: CMD
                                midiEventKind = data; // 记录: MIDI Kind
                                midiState = MIDI_STATE_SIGNAL_2BYTES_2; // 状态转为:解析MIDI DATA[1]
                            }
                            break;
                            case 0xF0: // System Exclusive
                            {
                                sysData.clear();
                                sysData.add((byte)data); // MIDI DATA[0]: CMD
                                midiState = MIDI_STATE_SIGNAL_SYSEX; // 状态转为:解析MIDI DATA[...]
                            }
                            break;
                            case 0xF2: // Song Position Pointer
                            {
                                parsedData[0] = (byte)data; // MIDI DATA[0]: CMD
                                midiEventKind = data; // 记录: MIDI Kind
                                midiState = MIDI_STATE_SIGNAL_3BYTES_2; // 状态转为:解析MIDI DATA[1,2]
                            }
                            break;
                            case 0xF6: // Tune Request, no data
                            case 0xF8: // System Real-Time Message
                            case 0xFA: // System Real-Time Message
                            case 0xFB: // System Real-Time Message
                            case 0xFC: // System Real-Time Message
                            case 0xFE: // System Real-Time Message
                            case 0xFF: // System Real-Time Message
                                // Real-time and Tune Request bytes are not forwarded to the
                                // listener. They only move the parser back to expect a timestamp.
                                midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                                break;
                            // State stays WAIT, so the next byte is read as a command.
                            default: // 非标准MIDI数据，忽略，继续等待MIDI CMD解析
                                break;
                        }
                        break;
                    }
                    default: // MIDI误差值，或非标准MIDI数据，丢弃
                        midiState = MIDI_STATE_WAIT; // 状态转为:继续等待MIDI CMD解析
                        break;
                }
                break;
            }
            case MIDI_STATE_SIGNAL_2BYTES_2:{ // 21:解析MIDI DATA[1]
                switch (midiEventKind&0xF0){
                    case 0xF0: {// f
                        switch (midiEventKind){
                            case 0xF1: // MIDI Time Code (MTC) Quarter Frame
                            case 0xF3: // Song Select
                            {
                                parsedData[1] = (byte)data; // MIDI DATA[1]
                                onData(listener, Arrays.copyOf(parsedData, 2)); // 通知MIDI数据
                                timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                                midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                            }
                            break;
                            default: // MIDI误差值，丢弃
                                timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                                midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                                break;
                        }
                    }
                    break;
                    case 0xC0: // c
                    case 0xD0: // d
                    {
                        parsedData[1] = (byte)data; // MIDI DATA[1]
                        onData(listener, Arrays.copyOf(parsedData, 2)); // 通知MIDI数据
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                    }
                    break;
                    default: // MIDI误差值，或非标准MIDI数据，丢弃
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                        break;
                }
                break;
            }
            case MIDI_STATE_SIGNAL_3BYTES_2:{ // 31:解析MIDI DATA[1,2]
                switch (midiEventKind&0xF0){
                    case 0x80: // 8
                    case 0x90: // 9
                    case 0xA0: // a
                    case 0xB0: // b
                    case 0xE0: // e
                    case 0xF0: { // f
                        switch (midiEventKind){
                            case 0x90: // Note on
                            case 0x91:
                            case 0x92:
                            {
                                // Only notes 21 to 108 are accepted. Any other note number
                                // abandons the event.
                                if(data>=21&&data<=108){
                                    parsedData[1] = (byte)data; // MIDI DATA[1]: NOTE
                                    midiState = MIDI_STATE_SIGNAL_3BYTES_3; // 状态转为: MIDI DATA[2]
                                }else{ // MIDI误差值，丢弃
                                    timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                                    midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                                }
                            }
                            break;
                            case 0xB0: { // Control Change
                                // Only sustain (0x40), sostenuto (0x42) and soft pedal (0x43)
                                // controllers pass. Every other controller is dropped.
                                switch (data){
                                    case 0x40: // Damper pedal / Sustain Pedal
                                    case 0x42: // Sostenuto
                                    case 0x43: // Soft Pedal
                                    {
                                        parsedData[1] = (byte)data; // MIDI DATA[1]
                                        midiState = MIDI_STATE_SIGNAL_3BYTES_3; // 状态转为: MIDI DATA[2]
                                    }
                                    break;
                                    default: // MIDI误差值，丢弃
                                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                                        break;
                                }
                            }
                            break;
                            case 0xF2: // Song Position Pointer
                                parsedData[1] = (byte)data; // MIDI DATA[1]
                                midiState = MIDI_STATE_SIGNAL_3BYTES_3; // 状态转为: MIDI DATA[2]
                                break;
                            default: // MIDI误差值，或非标准MIDI数据，丢弃
                                timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                                midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                                break;
                        }
                    }
                    break;
                    default: // MIDI误差值，或非标准MIDI数据，丢弃
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                        break;
                }
                break;
            }
            case MIDI_STATE_SIGNAL_3BYTES_3:{ // 32:解析MIDI DATA[2]
                switch (midiEventKind&0xF0){
                    case 0x80: // 8
                    case 0x90: // 9
                    case 0xA0: // a
                    case 0xB0: // b
                    case 0xE0: // e
                    case 0xF0: { // f
                        // Velocity or value bytes are not range-checked.
                        parsedData[2] = (byte)data; // MIDI DATA[2]
                        onData(listener, parsedData); // 通知MIDI数据
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                        break;
                    }
                    default: // MIDI误差值，或非标准MIDI数据，丢弃
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                        break;
                }
                break;
            }
            case MIDI_STATE_SIGNAL_SYSEX:{ // 41:解析MIDI DATA[...]
                // Data bytes up to 0xF7 are collected; the packet headers, timestamps and
                // real-time bytes that BLE inserts inside a SysEx are left out.
                switch (data){
                    case 0xF7: // System Exclusive
                        sysData.add((byte)data); // MIDI DATA...
                        // A fresh array is created here, so SysEx listeners, unlike note
                        // listeners, get a copy they can keep.
                        byte[] sysExMessage = new byte[sysData.size()];
                        for (int i=0;i<sysData.size();i++){
                            sysExMessage[i] = sysData.get(i);
                        }
                        onData(listener, sysExMessage); // 通知MIDI数据
                        sysData.clear();
                        timestamp = TIMESTAMP_UNKNOWN; // 丢弃这次Timestamp的解析
                        midiState = MIDI_STATE_TIMESTAMP; // 状态转为:继续等待Timestamp解析
                        break;
                    default:
                        if((data & 0x80) == 0) {
                            sysData.add((byte)data); // MIDI DATA...
                        }
                        break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 回调数据
     */
    private static void onData(BleMidiParserListener listener,byte[] data){
        Log.w(TAG, "onData["+bytesToHexString(data)+"]");
        // Null or empty data is never delivered to the listener.
        if(listener!= null &&data!=null&&data.length>0){
            listener.onData(data);
        }
    }

    /**
     * 重置解析数据
     */
    private static void resetData() {
        // This only resets state. parsedData and midiEventKind keep their last values but are
        // rewritten before they are used again.
        sysData.clear();
        timestamp = TIMESTAMP_UNKNOWN;
        midiState = MIDI_STATE_TIMESTAMP;
    }

    public abstract static class BleMidiParserListener {
        /**
         * 接收到MIDI数据
         * @param data data
         */
        public abstract void onData(byte[] data);
    }

    /**
     * 数据转成字符串（用于打印数据）
     * @param src byte数组
     * @return String
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null, not an empty string, for null or empty input.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single hex digits are zero-padded, so 0x0A becomes "0a" and every byte takes exactly
            // two characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

}
