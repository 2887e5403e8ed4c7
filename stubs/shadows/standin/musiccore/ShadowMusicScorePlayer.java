/*
 * Stand-in for the natives of MusicScorePlayer in the Cocos2d-x engine (a host program this repo
 * does not hold): a Robolectric shadow that keeps what each call is given; play and pause call
 * onPlay / onPause back through the object registered by init().
 */
package standin.musiccore;

import com.soltevo.musiccore.app.MusicScorePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native of the score player is replaced by a method that only records its arguments in the
 * shared given map under the method name, overwriting the entry of any earlier call, so none
 * loads, draws or sounds anything. setObjectToNative stores the player object; after that,
 * nativePlay and nativePause also call its onPlay or onPause at once on the calling thread, and
 * before it they only record.
 */
@Implements(MusicScorePlayer.class)
public class ShadowMusicScorePlayer extends EngineObjectShadow {

    private MusicScorePlayer registered;

    @Implementation
    protected void setObjectToNative(MusicScorePlayer scorePlayer) {
        registered = scorePlayer;
    }

    @Implementation
    protected void updateLayout(int width, int height) {
        keep("updateLayout", width, height);
    }

    @Implementation
    protected void nativeToFirstPage() {
        keep("nativeToFirstPage");
    }

    @Implementation
    protected void nativeLoad(String path, String lightPath, int startTimems, int endTimems, float enemyScale, float lyricYPercent, float lastLyricPersentYPos, float timeStretchRatio) {
        keep("nativeLoad", path, lightPath, startTimems, endTimems, enemyScale, lyricYPercent, lastLyricPersentYPos, timeStretchRatio);
    }

    @Implementation
    protected void nativePlay() {
        keep("nativePlay");
        if (registered != null) {
            registered.onPlay();
        }
    }

    @Implementation
    protected void nativePause() {
        keep("nativePause");
        if (registered != null) {
            registered.onPause();
        }
    }

    @Implementation
    protected void nativeRestart() {
        keep("nativeRestart");
    }

    @Implementation
    protected void nativeRepeat(int repeatMode) {
        keep("nativeRepeat", repeatMode);
    }

    @Implementation
    protected void nativeSetSpeed(float speed) {
        keep("nativeSetSpeed", speed);
    }

    @Implementation
    protected void nativeSetAutoFollow(boolean autoFollow) {
        keep("nativeSetAutoFollow", autoFollow);
    }

    @Implementation
    protected void nativeSetKeyboardVisible(boolean visible) {
        keep("nativeSetKeyboardVisible", visible);
    }

    @Implementation
    protected void nativeSetTrackVolume(int track, float volume) {
        keep("nativeSetTrackVolume", track, volume);
    }

    @Implementation
    protected void nativeSetFinger(boolean show) {
        keep("nativeSetFinger", show);
    }

    @Implementation
    protected void nativeSetAccurate(boolean accurate) {
        keep("nativeSetAccurate", accurate);
    }

    @Implementation
    protected void nativeSetPedal(int track) {
        keep("nativeSetPedal", track);
    }

    @Implementation
    protected void nativeSetWaterfallMode(int track) {
        keep("nativeSetWaterfallMode", track);
    }

    @Implementation
    protected void nativeSetTurnOnLightMode(boolean midiLight) {
        keep("nativeSetTurnOnLightMode", midiLight);
    }

    @Implementation
    protected void nativeSetStepMode(int trackIndex) {
        keep("nativeSetStepMode", trackIndex);
    }

    @Implementation
    protected void nativeStartStepMode() {
        keep("nativeStartStepMode");
    }

    @Implementation
    protected void nativeStop() {
        keep("nativeStop");
    }

    @Implementation
    protected void nativeReplayStepMode() {
        keep("nativeReplayStepMode");
    }

    @Implementation
    protected void nativePauseStepMode() {
        keep("nativePauseStepMode");
    }

    @Implementation
    protected void nativeSetMetronomeMode(int metronomeMode) {
        keep("nativeSetMetronomeMode", metronomeMode);
    }

    @Implementation
    protected void nativeSetVirtualKeyboard(boolean virtual) {
        keep("nativeSetVirtualKeyboard", virtual);
    }

    @Implementation
    protected void nativeSetMidiPlayerMode(int index) {
        keep("nativeSetMidiPlayerMode", index);
    }

    @Implementation
    protected void nativeGoBack() {
        keep("nativeGoBack");
    }

    @Implementation
    protected void nativeCheckKeyboard(int key, int velocity) {
        keep("nativeCheckKeyboard", key, velocity);
    }

    @Implementation
    protected void setMusicScoreBackgroundColor(int r, int g, int b) {
        keep("setMusicScoreBackgroundColor", r, g, b);
    }

    @Implementation
    protected void nativeSetConnect(boolean isConnected) {
        keep("nativeSetConnect", isConnected);
    }

    @Implementation
    protected void nativeAbRepeatRestart() {
        keep("nativeAbRepeatRestart");
    }

    @Implementation
    protected void nativeSetPedalToPage(boolean f) {
        keep("nativeSetPedalToPage", f);
    }

    @Implementation
    protected void setScoreScrollToPage(int pageNo) {
        keep("setScoreScrollToPage", pageNo);
    }
}
