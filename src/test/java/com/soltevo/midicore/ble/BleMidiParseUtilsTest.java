/*
 * Feeds BLE MIDI packets to the static BleMidiParseUtils parser and collects each whole message it
 * reports. The parser keeps state between packets, such as an open SysEx, so setUp resets it
 * before each test. A packet that starts with header and timestamp bytes, such as 0x81 then 0x85,
 * carries a new message. A packet without them continues from where the last one stopped.
 */
package com.soltevo.midicore.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleMidiParseUtilsTest {
    private final List<byte[]> parsed = new ArrayList<>();
    private final BleMidiParseUtils.BleMidiParserListener listener = new BleMidiParseUtils.BleMidiParserListener() {
        @Override
        public void onData(byte[] data) {
            parsed.add(data.clone());
        }
    };

    @Before
    public void setUp() {
        BleMidiParseUtils.resetStatus();
    }

    private void parse(int... packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        BleMidiParseUtils.parse(bytes, listener);
    }

    @Test
    public void headerPacketsCarryOneMessageAndA2PacketsAreDropped() {
        // 0xA2 messages are dropped, so three packets give two messages.
        parse(0x81, 0x85, 0x90, 60, 100);
        parse(0x81, 0x86, 0xA2, 60, 1);
        parse(0x81, 0x87, 0xB0, 0x40, 127);
        assertEquals(2, parsed.size());
        assertArrayEquals(new byte[]{(byte) 0x90, 60, 100}, parsed.get(0));
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x40, 127}, parsed.get(1));
    }

    @Test
    public void packetsWithoutHeaderRunOnFromTheCommandOrTheOpenSysex() {
        // A headerless packet is taken as a complete message. The SysEx begun in the next packet
        // is reported only when a headerless packet brings its 0xF7, and it comes out joined into
        // one array.
        parse(0x90, 62, 90);
        parse(0x81, 0x85, 0xF0, 0x00, 0x20, 0x2B);
        parse(0x69, 0x01, 0x00, 0x05, 0xF7);
        assertEquals(2, parsed.size());
        assertArrayEquals(new byte[]{(byte) 0x90, 62, 90}, parsed.get(0));
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x00, 0x20, 0x2B, 0x69, 0x01, 0x00, 0x05, (byte) 0xF7}, parsed.get(1));
    }

    @Test
    public void laterMessagesOfAPacketTakeOneTimestampByteAndSysexLeavesHeadersOut() {
        // The second note-on follows a single timestamp byte 0x86 and is reported as a message of
        // its own.
        parse(0x81, 0x85, 0x90, 60, 100, 0x86, 0x90, 60, 0);
        parse(0x81, 0x87, 0xF0, 0x00, 0x20);
        parse(0x81, 0x2B, 0x69); // a continuation packet with its header
        // The header 0x81 and timestamp 0x88 before 0xF7 are also left out, so the SysEx ends up
        // as F0 00 20 2B 69 F7.
        parse(0x81, 0x88, 0xF7);
        parse(0x81, 0x89, 0xF0, 0x7E); // its end is lost: the next message starts anew
        // 0xC0 5 comes out as a two-byte message of its own, making four messages in all.
        parse(0x81, 0x8A, 0xC0, 5);
        assertEquals(4, parsed.size());
        assertArrayEquals(new byte[]{(byte) 0x90, 60, 0}, parsed.get(1));
        assertArrayEquals(new byte[]{(byte) 0xF0, 0x00, 0x20, 0x2B, 0x69, (byte) 0xF7}, parsed.get(2));
        assertArrayEquals(new byte[]{(byte) 0xC0, 5}, parsed.get(3));
    }
}
