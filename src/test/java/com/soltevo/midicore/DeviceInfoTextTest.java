package com.soltevo.midicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class DeviceInfoTextTest {
    @Test
    public void fieldsBecomeLinesAndNestedObjectsArePrefixed() {
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        info.deviceClass = 3;
        info.deviceName = "piano";
        List<String> lines = info.toStringList();
        assertEquals("deviceClass = 3", lines.get(0));
        assertEquals("deviceName = piano", lines.get(1));
        assertEquals("serialNumber = null", lines.get(2));

        DeviceInfo.KeyboardInfo keyboard = new DeviceInfo.KeyboardInfo();
        keyboard.leftToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        keyboard.leftToneInfo.PROGRAM = 5;
        // right1ToneInfo is null: the listing stops there with the lines so far
        lines = keyboard.toStringList();
        assertTrue(lines.contains("leftToneInfo PROGRAM = 5"));
        assertEquals("leftToneInfo index = 0", lines.get(lines.size() - 1));
    }
}
