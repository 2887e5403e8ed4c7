/*
 * Video status sent to the page through JsInvoke.setVideoStatus, with a status code from State and
 * a float time.
 */
package com.soltevo.webmidi.score.interfaces.param;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class VideoState extends Jsonable {
    @SerializedName("status")
    public int status;
    @SerializedName("time")
    public float time;

    /**
     * Returning JSON makes the proxy's argument log show the serialized form.
     */
    @Override
    public String toString() {
        return super.toJsonString();
    }

    /**
     * Example: of(State.PLAYING, 12.5f) yields status 4 and time 12.5.
     */
    public static VideoState of(int status, float time) {
        VideoState state = new VideoState();
        state.status = status;
        state.time = time;
        return state;
    }

    public interface State {
        int NO_PLAY = 0;
        int READY_PLAY = 1;
        int PLAY_FAILED = 2;
        int BUFFERING = 3;
        int PLAYING = 4;
        int END_PLAY = 5;
    }
}
