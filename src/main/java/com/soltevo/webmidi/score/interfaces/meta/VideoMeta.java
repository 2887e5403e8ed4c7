/*
 * Video request from onPlayVideo, with url, ratio, current time and an integer status read from
 * JSON.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class VideoMeta extends Jsonable {
    @SerializedName("ratio")
    public float ratio;
    @SerializedName("url")
    public String url;
    @SerializedName("currentTime")
    public float currentTime;
    @SerializedName("status")
    public int status;
}
