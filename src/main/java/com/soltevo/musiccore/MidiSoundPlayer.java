/*
 * Streams 16-bit stereo PCM at 22050 Hz to an AudioTrack that the constructor creates and starts.
 * render writes caller buffers into it under a lock, so writes from different threads do not
 * interleave.
 */
package com.soltevo.musiccore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Midi合成音响播放
 */
public class MidiSoundPlayer {
    private final Object lock = new Object();
    
    private static final String TAG = "MidiSoundPlayer";
    private static final int SAMPLE_RATE = 22050;
    private static final int BUFFER_SIZE = 4096;
    
    private AudioTrack mAudioTrack;
    
    public MidiSoundPlayer() {
        init();
    }
    
    private boolean init() {
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE
                , AudioTrack.MODE_STREAM);

        if (mAudioTrack == null) {
            return false;
        }
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.release();
            return false;
        }
        
        mAudioTrack.play(); 
        return true;
    }
    
    public void render(short[] pcmBuffer, int length) {
    	synchronized(lock) {
	        if(mAudioTrack != null) {
	        	// length counts shorts, and stereo samples are interleaved, so 4096 shorts are
	        	// 2048 frames, about 93 ms at 22050 Hz.
	        	mAudioTrack.write(pcmBuffer, 0, length);
	        }
    	}
    }


}
