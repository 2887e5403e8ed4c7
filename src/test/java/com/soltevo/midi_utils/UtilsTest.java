/*
 * Checks the tick/millisecond and tempo-byte conversions in Utils in both directions, including
 * the result for a zero argument and for null input.
 */
package com.soltevo.midi_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void ticksAndMillisecondsConvertBothWays() {
        // the recorder's call: 1000 ms at 480 TPQ, 120 bpm in 4/4 -> 960 ticks
        assertEquals(960, Utils.msToTicks(1000, 480, 120, 4));
        // With these arguments 1000 ms gives 40 ticks, and ticksToMs turns 40 back into 1000, so
        // the pair round-trips.
        assertEquals(40, Utils.msToTicks(1000, 120, 480, 96));
        assertEquals(1000, Utils.ticksToMs(40, 120, 480, 96));
        // A zero last argument yields 0 ticks rather than a failure.
        assertEquals(0, Utils.msToTicks(1000, 120, 480, 0));
        assertEquals(0, Utils.ticksToMs(0, 120, 480, 96));
    }

    @Test
    public void tempoBytesAndBpm() {
        // The three bytes are the big-endian tempo value that mppToBpm maps back to 120. A bpm of
        // 0 gives null, and a null array gives 0.
        assertArrayEquals(new int[]{0x07, 0xA1, 0x20}, Utils.bpmToMpp(120, 4));
        assertEquals(120, Utils.mppToBpm(new int[]{0x07, 0xA1, 0x20}, 4));
        assertNull(Utils.bpmToMpp(0, 4));
        assertEquals(0, Utils.mppToBpm(null, 4));
    }
}
