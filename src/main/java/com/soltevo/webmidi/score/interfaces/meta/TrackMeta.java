/*
 * Tracking event from onTrack: an event name plus an optional JSON payload string, which may be
 * null.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class TrackMeta extends Jsonable {
    @Nullable
    @SerializedName("jsonData")
    public String jsonData;
    @SerializedName("eventName")
    public String eventName;
}
