/*
 * Decodes raw MIDI packets, with or without a leading header byte and timestamp byte, into single
 * messages and hands each to a listener with a fire-time offset in milliseconds. parse walks each
 * packet byte by byte through parseMidiEvent, a state machine kept in static fields. Because that
 * state lives in static fields, a message or SysEx split across packets is finished by a later
 * call, and every caller shares one parser. When a message completes, parseMidiEvent calls onData,
 * which turns the 13-bit device timestamp into an offset through calculateEventFireTime; that
 * method keeps its own history of earlier timestamps. parse and resetStatus both lock on the SysEx
 * buffer, so the state changes one packet at a time.
 */
package com.soltevo.webmidi.midi;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class WebMidiParser {
    private static final String TAG = "WebMidiParser";

    /**
     * Holds the SysEx message being assembled, starting with 0xF0, and is also the lock held by
     * parse and resetStatus, so it must stay a single instance that is only cleared, never
     * replaced.
     */
    private static ArrayList<Byte> sysData = new ArrayList();
    /**
     * Timestamps carry 13 bits, so the device clock wraps every 8192 ms; calculateEventFireTime
     * uses this both as the wrap length and as the wall-clock gap beyond which device time is no
     * longer used.
     */
    private static final int MAX_TIMESTAMP = 8192;
    private static final int TIMESTAMP_UNKNOWN = -1;
    /**
     * These are the states of parseMidiEvent. TIMESTAMP expects a timestamp byte before the next
     * message, and WAIT expects a status byte. The SIGNAL states expect the second or third byte
     * of a two- or three-byte message, and SYSEX collects data bytes until 0xF7.
     */
    private static final int MIDI_STATE_TIMESTAMP = 0;
    private static final int MIDI_STATE_WAIT = 1;
    private static final int MIDI_STATE_SIGNAL_2BYTES_2 = 21;
    private static final int MIDI_STATE_SIGNAL_3BYTES_2 = 31;
    private static final int MIDI_STATE_SIGNAL_3BYTES_3 = 32;
    private static final int MIDI_STATE_SIGNAL_SYSEX = 41;
    /**
     * Reused for every three-byte message, so the array handed to the listener is overwritten by
     * the next message; a two-byte message is handed on as a copy of its own length.
     */
    private static byte[] parsedData = new byte[3];
    private static int midiState = MIDI_STATE_TIMESTAMP;
    /**
     * Timestamp of the message being decoded, or TIMESTAMP_UNKNOWN; it is reset after each
     * message, so a later message without its own timestamp is delivered with fire time 0.
     */
    private static int timestamp = TIMESTAMP_UNKNOWN;
    /**
     * Full status byte of the message in progress, read by the SIGNAL states to decide which data
     * values are accepted and when the message is complete.
     */
    private static int midiEventKind = 0;
    /**
     * These fields serve calculateEventFireTime: a run of zero timestamps, plus the last device
     * timestamp and the wall-clock time it arrived; resetData clears them all.
     */
    private static boolean isTimestampAlwaysZero = false;
    private static int zeroTimestampCount = 0;
    private static long lastTimestampRecorded = 0;
    private static int lastTimestamp = 0;

    /**
     * Receives each decoded message; fireTime is 0 when the message had no timestamp, otherwise
     * the offset from calculateEventFireTime.
     */
    static public abstract class ParserListener {
        public abstract void onData(byte[] rawData, long fireTime);
    }

    /**
     * Feeds one packet into the shared state machine; data must not be null, while a null listener
     * still lets bytes be parsed but nothing is delivered.
     */
    public static void parse(@NonNull byte[] data, ParserListener parserListener) {
        synchronized (sysData) {
            Log.w(TAG, "parse["+ WebMidiUtils.bytesToHexString(data)+"]["+midiState+"]");
            // A packet of zero or one byte is dropped before any state changes.
            if (data.length < 2) {
                return;
            }

            // A packet counts as timestamped when its first two bytes both have the top bit set,
            // read as a header byte followed by a timestamp byte.
            boolean isWebMidi = (((0xFF & data[0]) & 0x80) == 0x80) && (((0xFF & data[1]) & 0x80) == 0x80);
            // Only a third byte of exactly 0xA2 (a key light command) drops the packet.
            if (isWebMidi && data.length > 3 && (0xA2 == (0xFF & data[2]))) {
                Log.w(TAG, "Web skip a2 command");
                return;
            }
            // A timestamped packet that starts a new message ends a SysEx whose terminator was lost.
            if (isWebMidi && data.length > 2 && midiState == MIDI_STATE_SIGNAL_SYSEX && (0xFF & data[2]) < 0xF7) {
                midiState = MIDI_STATE_TIMESTAMP;
            }
            for (int i = 0; i < data.length; i++) {
                // Without a leading timestamp pair each status byte must be read as a status byte,
                // not a timestamp.
                if (!isWebMidi && midiState == MIDI_STATE_TIMESTAMP) {
                    midiState = MIDI_STATE_WAIT;
                }
                // The packet's first byte is its header; each later message's timestamp is the
                // header's high bits and a single low byte of its own.
                if (isWebMidi && midiState == MIDI_STATE_TIMESTAMP) {
                    timestamp = i == 0 ? TIMESTAMP_UNKNOWN : 0xFF & data[0];
                }
                // Bytes are handled one at a time, so a message may start in this packet and
                // finish in the next.
                parseMidiEvent(data[i], parserListener);
            }
        }

    }

    public static void resetStatus() {
        synchronized (sysData) {
            resetData();
        }
    }

    /**
     * Advances the state machine by one byte. A finished message goes to onData and the state
     * returns to TIMESTAMP, while a byte the current state rejects drops the message in progress.
     */
    private static void parseMidiEvent(byte event, ParserListener parserListener) {
        int iEvent = 0xFF & event;
        if (midiState == MIDI_STATE_TIMESTAMP) {
            // A data byte where a timestamp was expected means there is no timestamp. The state
            // moves to WAIT, so the same byte is then checked as a status byte in the branch below
            // and dropped.
            if (((iEvent & 0x80) == 0)) {
                midiState = MIDI_STATE_WAIT;
                timestamp = TIMESTAMP_UNKNOWN;
            }
            // The SysEx buffer is emptied whenever a byte arrives in the TIMESTAMP state, so no
            // partial SysEx carries into the next message.
            sysData.clear();
        }
        if (midiState == MIDI_STATE_TIMESTAMP) {
            if ((event & 0x80) == 0x80) {
                // The first high byte is the packet header; the second high byte is combined with
                // it.
                if (timestamp == TIMESTAMP_UNKNOWN) {
                    timestamp = iEvent;
                } else {
                    // The header's low six bits form the high part and this byte's low seven bits
                    // the low part: header 0x81 with byte 0x85 gives (1 << 7) | 5 = 133, and the
                    // largest result is 8191.
                    timestamp = ((timestamp & 0x3F) << 7) | (0x7F & iEvent);
                    midiState = MIDI_STATE_WAIT;
                }
            } else {
                midiState = MIDI_STATE_WAIT;
                timestamp = TIMESTAMP_UNKNOWN;
            }
        } else if (midiState == MIDI_STATE_WAIT) {
            // The upper four bits choose the message kind, and the lower four are the channel.
            int eventKind = iEvent & 0xF0;
            if (
                    eventKind == 0x80 ||
                            eventKind == 0x90 ||
                            eventKind == 0xA0 ||
                            eventKind == 0xB0 ||
                            eventKind == 0xE0) {
                // only note-on on channels 0-2 and control change on channel 0 are accepted
                switch (iEvent) {
                    case 144:
                    case 145:
                    case 146:
                    case 176:
                        parsedData[0] = (byte) iEvent;
                        midiEventKind = iEvent;
                        midiState = MIDI_STATE_SIGNAL_3BYTES_2;

                        break;

                    default:
                        midiState = MIDI_STATE_WAIT;
                }
            } else if (eventKind == 0xC0 || eventKind == 0xD0) {
                parsedData[0] = (byte) iEvent;
                midiEventKind = iEvent;
                midiState = MIDI_STATE_SIGNAL_2BYTES_2;
            } else if (eventKind == 0xF0) {
                switch (iEvent) {
                    // Among system messages, 0xF1 and 0xF3 take one data byte and 0xF2 takes two,
                    // while 0xF0 starts a SysEx held in sysData.
                    case 241:
                    case 243:
                        parsedData[0] = (byte) iEvent;
                        midiEventKind = iEvent;
                        midiState = MIDI_STATE_SIGNAL_2BYTES_2;
                        break;
                    case 242:
                        parsedData[0] = (byte) iEvent;
                        midiEventKind = iEvent;
                        midiState = MIDI_STATE_SIGNAL_3BYTES_2;
                        break;
                    case 240:
                        sysData.clear();
                        sysData.add((byte) iEvent);
                        midiState = MIDI_STATE_SIGNAL_SYSEX;
                        break;
                    // These single-byte messages are not delivered, and the state goes back to
                    // read the next message's timestamp; any other 0xF_ byte, 0xF7 included,
                    // leaves the state at WAIT.
                    case 246:
                    case 248:
                    case 250:
                    case 251:
                    case 252:
                    case 254:
                    case 255:
                        midiState = MIDI_STATE_TIMESTAMP;
                        break;
                }
            } else {
                // Data bytes that arrive while a status byte is expected are ignored.
                midiState = MIDI_STATE_WAIT;
            }
        } else if (midiState == MIDI_STATE_SIGNAL_2BYTES_2) {
            switch (midiEventKind & 0xF0) {
                case 192:
                case 208:
                    parsedData[1] = (byte) iEvent;
                    // A two-byte copy is handed on, so the listener gets an array of the message's
                    // own length.
                    onData(parserListener, Arrays.copyOf(parsedData, 2), timestamp);
                    timestamp = TIMESTAMP_UNKNOWN;
                    midiState = MIDI_STATE_TIMESTAMP;
                    break;
                case 240:
                    switch (midiEventKind) {
                        case 241:
                        case 243:
                            parsedData[1] = (byte) iEvent;
                            onData(parserListener, Arrays.copyOf(parsedData, 2), timestamp);
                            timestamp = TIMESTAMP_UNKNOWN;
                            midiState = MIDI_STATE_TIMESTAMP;
                            break;
                        case 242:
                        default:
                            timestamp = TIMESTAMP_UNKNOWN;
                            midiState = MIDI_STATE_TIMESTAMP;
                            break;
                    }
                default:
                    timestamp = TIMESTAMP_UNKNOWN;
                    midiState = MIDI_STATE_TIMESTAMP;
                    break;
            }
        } else if (midiState == MIDI_STATE_SIGNAL_3BYTES_2) {
            // Set when the data byte is outside the accepted set; the message is then dropped and
            // a new timestamp is awaited.
            boolean revert = false;
            switch (midiEventKind & 0xF0) {
                case 128:
                case 144:
                case 160:
                case 176:
                case 224:
                case 240:
                    if (midiEventKind != 0xB0) {
                        switch (midiEventKind) {
                            case 144:
                            case 145:
                            case 146:
                                // Note numbers 21 through 108, the range of an 88-key piano, are
                                // accepted; for example, note 20 drops the note-on.
                                if (iEvent < 21 || iEvent > 108) {
                                    revert = true;
                                } else {
                                    parsedData[1] = (byte) iEvent;
                                    midiState = MIDI_STATE_SIGNAL_3BYTES_3;
                                }
                                break;
                            case 242:
                                parsedData[1] = (byte) iEvent;
                                midiState = MIDI_STATE_SIGNAL_3BYTES_3;
                                break;
                            default:
                                revert = true;
                                break;
                        }
                    } else {
                        // Control change passes only controllers 64, 66 and 67, which the MIDI
                        // standard assigns to the sustain, sostenuto and soft pedals.
                        switch (iEvent) {
                            case 64:
                            case 66:
                            case 67:
                                parsedData[1] = (byte) iEvent;
                                midiState = MIDI_STATE_SIGNAL_3BYTES_3;
                                break;
                            default:
                                revert = true;
                        }
                    }
                    if (revert) {
                        timestamp = TIMESTAMP_UNKNOWN;
                        midiState = MIDI_STATE_TIMESTAMP;
                    }
                    break;
                case 208:
                default:
                    timestamp = TIMESTAMP_UNKNOWN;
                    midiState = MIDI_STATE_TIMESTAMP;
            }
        } else if (midiState == MIDI_STATE_SIGNAL_3BYTES_3) {
            switch (midiEventKind & 0xF0) {
                case 128:
                case 144:
                case 160:
                case 176:
                case 224:
                case 240:
                    // The third byte is not range-checked, so a velocity of 0 is delivered like
                    // any other.
                    parsedData[2] = (byte) iEvent;
                    onData(parserListener, parsedData, timestamp);
                    timestamp = TIMESTAMP_UNKNOWN;
                    midiState = MIDI_STATE_TIMESTAMP;
                    break;
                case 208:
                default:
                    timestamp = TIMESTAMP_UNKNOWN;
                    midiState = MIDI_STATE_TIMESTAMP;
            }
        } else if (midiState == MIDI_STATE_SIGNAL_SYSEX) {
            // Data bytes are stored until 0xF7; packet headers, timestamps and real-time bytes
            // inside the SysEx are not part of it.
            if (iEvent == 0xF7) {
                // The complete SysEx, from 0xF0 through 0xF7, is copied out of the list. It keeps
                // the timestamp read before the 0xF0, because timestamps are not updated while in
                // the SysEx state.
                sysData.add((byte) iEvent);
                byte[] fullData = new byte[sysData.size()];
                for (int i = 0; i < sysData.size(); i++) {
                    fullData[i] = sysData.get(i);
                }
                onData(parserListener, fullData, timestamp);
                sysData.clear();
                timestamp = TIMESTAMP_UNKNOWN;
                midiState = MIDI_STATE_TIMESTAMP;
            } else if ((iEvent & 0x80) == 0) {
                sysData.add((byte) iEvent);
            }
        }
    }

    /**
     * Returns the decoder to expecting a timestamp and forgets the timing history, so the next
     * timed message becomes a new baseline with offset 0.
     */
    private static void resetData() {
        sysData.clear();
        timestamp = TIMESTAMP_UNKNOWN;
        midiState = MIDI_STATE_TIMESTAMP;
        zeroTimestampCount = 0;
        isTimestampAlwaysZero = false;
        lastTimestampRecorded = 0;
        lastTimestamp = 0;
    }

    /**
     * Skips delivery for a null listener or for null or empty data; a message without a timestamp
     * gets fire time 0 and leaves the timing history untouched.
     */
    private static void onData(ParserListener parserListener, byte[] data, int rawTimestamp) {
        Log.w(TAG, "onData[" + WebMidiUtils.bytesToHexString(data) + "]timestamp[" + rawTimestamp + "]");
        if (parserListener != null && data != null && data.length > 0) {
            long fireTime = rawTimestamp == TIMESTAMP_UNKNOWN ? 0 : calculateEventFireTime(data, rawTimestamp);
            parserListener.onData(data, fireTime);
        }
    }

    /**
     * Get event fire time offset(in msec).
     *
     * @param data Target MIDI Event
     * @return offset value of fire time(in msec)
     */
    private static long calculateEventFireTime(byte[] data, int timeStamp) {
        // Returns the time since the previous timed event, not an absolute time. The baseline and
        // gap paths below replace the stored device timestamp and wall-clock pair.
        long timeStampInMillis = System.currentTimeMillis();

        // A value above 8192 resets all parser and timing state and returns -1.
        if (timeStamp > MAX_TIMESTAMP) {
            resetData();
            return -1;
        }

        if (isTimestampAlwaysZero && timeStamp == 0) {
            return 0;
        }

        // After 100 zero timestamps in a row, the 101st sets isTimestampAlwaysZero, and later
        // zeros then return 0 at once; a nonzero timestamp clears both the count and the flag.
        if (timeStamp == 0) {
            if (zeroTimestampCount < 100) {
                zeroTimestampCount++;
            } else {
                isTimestampAlwaysZero = true;
                return 0;
            }
        } else {
            zeroTimestampCount = 0;
            isTimestampAlwaysZero = false;
        }

        // The first timed event only sets the baseline and fires with offset 0.
        if (lastTimestampRecorded == 0) {
            lastTimestamp = timeStamp;
            lastTimestampRecorded = timeStampInMillis;
            return 0;
        }

        //如果 间隔时间大于 8.192秒  则按照手机的时间间隔差计算  否则将 LE10的时间换算成手机的时间
        if (timeStampInMillis - lastTimestampRecorded >= MAX_TIMESTAMP) {
            // While a run of more than two zero timestamps continues, only the wall-clock baseline
            // moves and the offset stays 0.
            if (lastTimestamp == 0 && timeStamp == 0 && zeroTimestampCount > 2) {
                lastTimestampRecorded = timeStampInMillis;
                return 0;
            }
            // Once the phone clock has moved 8192 ms or more, the device clock may have wrapped,
            // so the phone's own gap is returned: 10000 after ten seconds of silence.
            long fireTime = (timeStampInMillis - lastTimestampRecorded);
            lastTimestamp = timeStamp;
            lastTimestampRecorded = timeStampInMillis;
            return fireTime;
        } else {
            // Within one wrap the device difference is used, adding 8192 when the clock has
            // wrapped: a last value of 8000 and a new value of 100 give 8192 + 100 - 8000 = 292.
            long timeLEFireTime = timeStamp >= lastTimestamp
                    ? (timeStamp - lastTimestamp)
                    : ((MAX_TIMESTAMP + timeStamp) - lastTimestamp);
            lastTimestamp = timeStamp;
            lastTimestampRecorded = timeStampInMillis;
            Log.w(TAG, ">>>>>>> data[" + WebMidiUtils.bytesToHexString(data) + "]original timeStamp[" + timeStamp + "]adjust timeStamp[" + timeLEFireTime + "]");
            return timeLEFireTime;
        }
    }

    private static int getMIDIDataLength(byte firstByte) {
        switch (0xFF & firstByte & 0xF0) {
            case 0x80:
            case 0x90:
            case 0xA0:
            case 0xB0:
            case 0xE0:
                return 3;

            case 0xC0:
            case 0xD0:
                return 2;

            case 0xF0:
                switch (0xFF & firstByte) {
                    case 0xF1:
                    case 0xF3:
                        return 2;
                    case 0xF2:
                        return 3;
                    default:
                        return 1;
                }

            default:
                return 0;
        }
    }

}
