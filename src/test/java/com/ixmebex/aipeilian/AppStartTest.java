/*
 * Robolectric smoke test that starts the launcher activity and checks its web view and that the
 * app lifecycle tracks it as current. It then plugs in a simulated USB piano and expects the MIDI
 * device singleton to report connected. Finally it tears the activity down and expects the tracked
 * current activity to be cleared.
 */
package com.ixmebex.aipeilian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsScorePageWithDeviceLayerBooted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.lab_webview));
        assertEquals(activity, App.getAppLifeCycle().getCurrentActivity());

        UsbPiano.plugIn(activity, new Piano(Constants.DeviceClass.TOK));
        // Connection callbacks are posted to the main looper, so it must be drained before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Constants.ConnectState.CONNECTED, MidiDevice.getInstance().getConnectState());

        controller.pause().stop().destroy();
        assertNull(App.getAppLifeCycle().getCurrentActivity());
    }
}
