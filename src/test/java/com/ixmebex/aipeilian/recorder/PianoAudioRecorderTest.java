/*
 * Checks that the audio recorder singleton writes each take as a new .amr file inside the given
 * folder. Stop keeps the file, while cancel deletes only the current take and clears the path.
 * Starting fails quietly, leaving no path, when the folder cannot hold files.
 */
package com.ixmebex.aipeilian.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PianoAudioRecorderTest {
    @Test
    public void recordsAmrFileAndCancelDeletesIt() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio");
        PianoAudioRecorder recorder = PianoAudioRecorder.getInstance(dir.getPath());
        recorder.startRecorder();
        File file = new File(recorder.getAudioPath());
        assertEquals(dir, file.getParentFile());
        assertTrue(file.getName().endsWith(".amr"));
        assertTrue(file.exists());
        recorder.stopRecorder();
        assertTrue(file.exists());

        recorder.startRecorder();
        File second = new File(recorder.getAudioPath());
        recorder.cancel();
        assertFalse(second.exists());
        assertNull(recorder.getAudioPath());
        assertTrue(file.exists());

        // Replacing the folder with a plain file of the same name leaves the next start unable to
        // create its output.
        assertTrue(file.delete() && dir.delete() && dir.createNewFile()); // no folder to record into
        recorder.startRecorder();
        assertNull(recorder.getAudioPath());
    }
}
