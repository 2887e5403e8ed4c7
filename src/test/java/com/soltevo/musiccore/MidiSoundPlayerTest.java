/*
 * Checks that MidiSoundPlayer.render writes its samples to an AudioTrack as little-endian 16-bit
 * PCM at 22050 Hz stereo. The output is captured through Robolectric's audio data listener.
 */
package com.soltevo.musiccore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiSoundPlayerTest {
    @Test
    public void renderWritesStereoPcm() {
        List<byte[]> written = new ArrayList<>();
        List<AudioFormat> formats = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            written.add(pcm);
            formats.add(format);
        });
        // With 2 as the second argument, only the first two shorts are written: 0x0102 becomes 02
        // 01 and -2 becomes FE FF, four bytes in all.
        new MidiSoundPlayer().render(new short[]{0x0102, -2, 7, 8}, 2);
        assertArrayEquals(new byte[]{0x02, 0x01, (byte) 0xFE, (byte) 0xFF}, written.get(0));
        assertEquals(22050, formats.get(0).getSampleRate());
        assertEquals(2, formats.get(0).getChannelCount());
    }
}
