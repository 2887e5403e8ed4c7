/*
 * Device capabilities from onDeviceChange, mapped from the JSON keys supportsSound and
 * supportsInput.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class DeviceMeta extends Jsonable {
    @SerializedName("supportsSound")
    public String  isSupportSound;
    @SerializedName("supportsInput")
    public boolean isSupportInput;
}
