// Stand-in for the host's audio output: Robolectric's ShadowAudioTrack hands byte writes to its audio
// data listeners but leaves 16-bit short writes unhandled; this passes them on as little-endian bytes,
// and a blocking write takes as long as its samples play, as on a device.
package standin.media;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            short s = audioData[offsetInShorts + i];
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        if (isBlocking) {
            try {
                Thread.sleep(1000L * sizeInShorts / track.getChannelCount() / track.getSampleRate());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return written < 0 ? written : written / 2;
    }
}
