/*
 * Passes only when the node script exits with 0. Its output goes to this process's console, and
 * the relative script path resolves against the working directory.
 */
package com.soltevo.webmidi.midi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* 用 node 跑 src/test/js 下的页面端测试（资源 WebMIDIAPIPolyfill.js + 假的 window.Android） */
public class WebMidiPolyfillTest {
    @Test
    public void polyfillTalksToAndroidBridge() throws Exception {
        Process node = new ProcessBuilder("node", "src/test/js/WebMIDIAPIPolyfillTest.js").inheritIO().start();
        assertEquals(0, node.waitFor());
    }
}
