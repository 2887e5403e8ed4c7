/*
 * Native hooks to play, save, stop and replay MIDI, with file names passed for playing and saving.
 */
package com.soltevo.musiccore.app;

public class MidiRecorderInterface {
    native public void playMidi(String wavFileName);
    
    native public void stopPlayMidi();
    
    native public void saveMidi(String midiFilename);
    
    native public void stopSaveMidi();
    
    native public void replayMidi();
}
