package com.soltevo.musiccore.app;

public class MidiPlayerInterface {
    // midiFilename: the midi file name to be playing.
    native public void create(String midiFilename);
    native public void start();
    native public void play();
    native public void pause();
}
