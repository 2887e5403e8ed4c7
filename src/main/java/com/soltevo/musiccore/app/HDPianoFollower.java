/*
 * Native hooks that create from a file name and tempo, then set a time in seconds.
 */
package com.soltevo.musiccore.app;

public class HDPianoFollower {
    native public void create(String filename, float tempo);
    native public void setTime(float second);
}
