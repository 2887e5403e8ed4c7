package com.soltevo.musiccore.app;

public class MidiFollowerInterface {
    // appDir: where the data file of midi analizing stored.
    native public void create(String appDir);
    /**
     * seconds is the playback position to follow.
     */
    native public void setTime(float seconds);
}
