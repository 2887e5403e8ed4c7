// Test harness for the midicore stand-in (registered in META-INF/services as a Robolectric
// ShadowProvider, whose reset() Robolectric calls after every test): MidiDevice is a JVM-wide
// singleton, but each test gets a new Application. As a new process would have it, the singleton
// is closed and emptied (managers, connection, listeners) and the stand-in's device state cleared,
// so the next test's App.onCreate binds it to the new Application. The virtual synth singleton is
// closed too, so its render thread does not outlive the test.
package standin.midicore;

import com.soltevo.midi_utils.VirtualMidiSoundPlayer;
import com.soltevo.midicore.MidiDevice;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MidiDeviceResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded(VirtualMidiSoundPlayer.class.getName())) {
            VirtualMidiSoundPlayer.getInstance().close();
        }
        if (!classTracker.isClassLoaded(MidiDevice.class.getName())) {
            return;
        }
        MidiDevice device = MidiDevice.getInstance();
        ((Set<?>) ReflectionHelpers.getField(device, "mEventListeners")).clear();
        // Also stops the USB readers of devices a test left plugged in.
        device.destroy();
        ((ShadowMidiDevice) Shadow.extract(device)).reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
