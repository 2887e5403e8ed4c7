/*
 * Checks that two sources end up in the Android log under the BLE tag. One is a direct
 * LogUtils.log call that passes a different tag argument. The other is sendMsg on a freshly built
 * BleMidiManager, which logs that the data was not sent. ShadowLog collects the entries so the
 * test can read them by tag.
 */
package com.pelnonor.midilogger;

import static org.junit.Assert.assertTrue;

import com.soltevo.midicore.ble.BleMidiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selronia.blemidi.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MidiloggerLibraryTest {
    @Test
    public void bleLinesReachTheLogUnderBleTag() {
        LogUtils.log("BleScan", "scan started");
        new BleMidiManager(RuntimeEnvironment.getApplication()).sendMsg(new byte[]{(byte) 0x90, 60, 100});
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BLE")) {
            lines.add(item.msg);
        }
        assertTrue(lines.containsAll(Arrays.asList("scan started", "sendMidiData not send!!!")));
    }
}
