/*
 * Eraser event from onEraser, identifying its target by score id, page, type and shadow id.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class EraserMeta extends Jsonable {
    @SerializedName("scoreId")
    public int scoreId;
    @SerializedName("page")
    public int page;
    @SerializedName("type")
    public String type;
    @SerializedName("shadowId")
    public String shadowId;
}
