package com.soltevo.musiccore.app;

public class PraticePlayer {
	// type: 0 for new, 1 for replay(review)
	// track: 0 for left, 1 for right
	// hand: 0 for both, 1 for right, 2 for left
	// notes: start note number
	// repeat: repeat times if failed
	
	native public void startPratice(int type, int track, int hand, int[] notes,
			int startIndex, int endIndex, int tempo, int repeat, int callback);
	native public void stop();
}
