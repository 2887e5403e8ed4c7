/*
 * Runs the VirtualMidiSoundPlayer from getInstance under Robolectric and watches what reaches the
 * audio track. An audio data listener keeps the highest absolute sample seen. It starts at -1, so
 * the first rendered buffer, even a silent one, moves it to 0 or more. open must come before play,
 * and after close play reports -1.
 */
package com.soltevo.midi_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VirtualMidiSoundPlayerTest {
    @Test
    public void noteOnIsRenderedToTheAudioTrack() throws Exception {
        AtomicInteger peak = new AtomicInteger(-1);
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            int max = 0;
            // Samples are 16-bit little-endian. The low byte is masked to 0–255 and the high byte
            // shifted up, and the cast to short restores the sign before the absolute value is
            // taken.
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                max = Math.max(max, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
            }
            peak.accumulateAndGet(max, Math::max);
        });
        VirtualMidiSoundPlayer player = VirtualMidiSoundPlayer.getInstance();
        player.setContext(RuntimeEnvironment.getApplication());
        assertTrue(player.open());
        waitFor(() -> peak.get() >= 0);
        // Before any note, the synth renders pure silence.
        assertEquals(0, peak.get());
        assertEquals(0, player.play(new byte[]{(byte) 0x90, 60, 100}));
        waitFor(() -> peak.get() > 1000);
        player.close();
        assertTrue(peak.get() > 1000);
        // Once closed, the player refuses messages.
        assertEquals(-1, player.play(new byte[]{(byte) 0x80, 60, 0}));
    }

    @Test
    public void closeDuringStartupEndsTheRenderThread() {
        VirtualMidiSoundPlayer player = VirtualMidiSoundPlayer.getInstance();
        player.setContext(RuntimeEnvironment.getApplication());
        assertTrue(player.open());
        player.close();
        // Closing straight after open must also stop the render thread, which is found here by the
        // suffix of its class name.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("FluidSynth$SynchronizeThread")));
    }

    /**
     * Polls every 10 ms for at most 2000 rounds, about 20 s, and returns without failing; the
     * caller's assertions decide the result.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
