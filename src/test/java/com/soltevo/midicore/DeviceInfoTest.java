/*
 * Checks that DeviceInfo's toStringList writes one "name = value" line per field, printing null as
 * "null". The fields of a nested info object are listed with the nested field's name as a prefix.
 */
package com.soltevo.midicore;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class DeviceInfoTest {
    @Test
    public void staticInfoListsEveryFieldByName() {
        DeviceInfo.StaticInfo info = new DeviceInfo.StaticInfo();
        info.deviceName = "P-1";
        info.flag = 3;
        List<String> lines = info.toStringList();
        // StaticInfo gives 13 lines, with deviceName at index 1 and flag last at index 12.
        assertEquals(13, lines.size());
        assertEquals("deviceName = P-1", lines.get(1));
        assertEquals("serialNumber = null", lines.get(2));
        assertEquals("flag = 3", lines.get(12));
    }

    @Test
    public void nestedFieldsArePrefixedAndNullNestedEndsListing() {
        DeviceInfo.KeyboardInfo info = new DeviceInfo.KeyboardInfo();
        info.leftToneInfo = new DeviceInfo.KeyboardInfo.ToneInfo();
        info.leftToneInfo.PROGRAM = 5;
        List<String> lines = info.toStringList();
        // Setting only leftToneInfo adds 4 lines to the 13, and its PROGRAM line sits at index 15.
        assertEquals(13 + 4, lines.size());
        assertEquals("leftToneInfo PROGRAM = 5", lines.get(15));
    }
}
