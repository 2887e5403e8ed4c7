/*
 * Wraps a native score player: each Java method forwards its arguments unchanged to a matching
 * native call, and init hands this object to native code, while onPlay and onPause relay to an
 * optional listener. init must run before setListener, because init clears the listener; reset
 * passes null to native and drops the listener again. Repeat modes travel as plain ints, and
 * RepeatMode maps them to names.
 */
package com.soltevo.musiccore.app;

public class MusicScorePlayer {
	
	// CALLBACK
	public interface MusicScorePlayerListener {
		void onPause();
		void onPlay();
	}
	/**
	 * Null until setListener is called; onPlay and onPause do nothing while it is null.
	 */
	private MusicScorePlayerListener mListener;
	
	// native interface
	public void init() {
		// The object goes to native before the listener is cleared, so a listener set before init
		// is lost.
		setObjectToNative(this);
		mListener = null;
	}
	
	public void reset() {
		// Passes null to native in place of this object, then drops the listener.
		setObjectToNative(null);
		mListener = null;
	}
	
	public void setListener(MusicScorePlayerListener listener) {
		mListener = listener;
	}
	
	public void onPlay() {
		if (mListener != null) {
			mListener.onPlay();
		}
	}
	
	public void onPause() {
		if (mListener != null) {
			mListener.onPause();
		}
	}
	
	// set load path and start/end time which used to cut UNUSED note which out of start/end range.
	public void load(String path, String lightPath, int startTimems, int endTimems, float enemyScale, float lyricYPercent, float lastLyricPersentYPos, float timeStretchRatio) {
		// Arguments pass to nativeLoad in the same order, with no checks on the start and end
		// values.
		nativeLoad(path, lightPath, startTimems, endTimems, enemyScale,  lyricYPercent, lastLyricPersentYPos, timeStretchRatio);
	}
	
	public void play() {
		nativePlay();
	}
	
	public void pause() {
		nativePause();
	}
	
	public void restart() {
		nativeRestart();
	}
	
	/**
	 * Takes the raw int; callers can pass a RepeatMode value, for example REPEAT_AB.value, which
	 * is 2.
	 */
	public void repeat(int repeatMode) {
		nativeRepeat(repeatMode);
	}
	
	public void setSpeed(float speed) {
		nativeSetSpeed(speed);
	}
	
	public void setAutoFollow(boolean autoFollow) {
		nativeSetAutoFollow(autoFollow);
	}
	
	public void setKeyboardVisible(boolean visible) {
		nativeSetKeyboardVisible(visible);
	}
	
	native private void setObjectToNative(MusicScorePlayer scorePlayer);
	native public void updateLayout(int width, int height);
	native public void nativeToFirstPage();
	native private void nativeLoad(String path, String lightPath, int startTimems, int endTimems, float enemyScale, float lyricYPercent, float lastLyricPersentYPos, float timeStretchRatio);
	native private void nativePlay();
	native private void nativePause();
	native private void nativeRestart();
	native private void nativeRepeat(int repeatMode);
	native private void nativeSetSpeed(float speed);
	native private void nativeSetAutoFollow(boolean autoFollow);
	native private void nativeSetKeyboardVisible(boolean visible);
	native public void nativeSetTrackVolume(int track, float volume);
	native public void nativeSetFinger(boolean show);
	native public void nativeSetAccurate(boolean accurate);
	native public void nativeSetPedal(int track); // 0/1 other
	native public void nativeSetWaterfallMode(int track);//0 for 1,2 ; 1 for 1 only ; 2 for 2 only ; others works as waterfall off :
	native public void nativeSetTurnOnLightMode(boolean midiLight);
	native public void nativeSetStepMode(int trackIndex);//setting for step mode. 0 for both; 1 for right hand; 2 for left hand
	native public void nativeStartStepMode();//start step mode. when you want to start use this method, use setstepmode() first!
	native public void nativeStop();
	native public void nativeReplayStepMode();
	native public void nativePauseStepMode();
	native public void nativeSetMetronomeMode(int metronomeMode);
	native public void nativeSetVirtualKeyboard(boolean virtual);//set Midi Player
	native public void nativeSetMidiPlayerMode(int index);//set Midi Player mode
	native public void nativeGoBack();
	native public void nativeCheckKeyboard(int key, int velocity);
	native public void setMusicScoreBackgroundColor(int r, int g, int b);
	native public void nativeSetConnect(boolean isConnected);
	native public void nativeAbRepeatRestart();
	native public void nativeSetPedalToPage(boolean f);
	native public void setScoreScrollToPage(int pageNo);
	native public int nativeGetTrackSize();
	native public float nativeGetTempo();

	// ========== ENUM ==========
	
	public enum RepeatMode {
		REPEAT_NONE(0),
		REPEAT_A(1),
		REPEAT_AB(2);
		
		/**
		 * Int code of the mode, in the form repeat accepts.
		 */
		public int value;
		
		private RepeatMode(int value) {
			this.value = value;
		}
		
		/**
		 * Maps 0, 1 and 2 back to modes; any other value, such as 5 or -1, matches no case and
		 * keeps the default REPEAT_NONE.
		 */
		public static RepeatMode getRepeatMode(int value) {
			RepeatMode mode = RepeatMode.REPEAT_NONE;
			
			switch (value) {
				case 0:
					mode = RepeatMode.REPEAT_NONE;
				break;
				case 1:
					mode = RepeatMode.REPEAT_A;
				break;
				case 2:
					mode = RepeatMode.REPEAT_AB;
				break;
			}
			
			return mode;
		}
	}
	
}
