/*
 * Receives script text from the MIDI bridge to run in the page.
 */
package com.soltevo.webmidi.midi;

public interface WebMidiEventListener {
    void evaluateJavascript(String script);
}
