/*
 * Error report from onError. Only the type string is read from the JSON.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class ErrorMeta extends Jsonable {
    @SerializedName("type")
    public String type;
}
