package com.ixmebex.aipeilian.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixmebex.aipeilian.R;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class MidiDeviceMgrTest {
    private final List<int[]> events = new ArrayList<>();
    private final MidiEventListener listener = (event, params) -> {
        int[] e = new int[params.length + 1];
        e[0] = event;
        System.arraycopy(params, 0, e, 1, params.length);
        events.add(e);
    };

    @After
    public void tearDown() {
        MidiDevice.getInstance().removeMidiEventListener(listener);
        MidiDeviceMgr.onAppTerminate();
    }

    @Test
    public void pianoConnectsAndKeyReachesListener() {
        Application app = RuntimeEnvironment.getApplication();
        MidiDevice.getInstance().addMidiEventListener(listener);
        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(app, piano);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, MidiDevice.getInstance().getConnectState());
        assertEquals(app.getString(R.string.piano_connected), ShadowToast.getTextOfLatestToast());
        events.clear();
        piano.pressKey(60, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{7, 60, 100}, events.get(0));
    }
}
