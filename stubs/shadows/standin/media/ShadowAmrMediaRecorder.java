// Stand-in for the host's microphone recorder: Robolectric's ShadowMediaRecorder keeps the settings and
// state but writes nothing; here start() also creates the output file as an AMR-NB file with no frames
// (its "#!AMR\n" header), there being no microphone to encode.
package standin.media;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class ShadowAmrMediaRecorder extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (getOutputPath() != null && getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
