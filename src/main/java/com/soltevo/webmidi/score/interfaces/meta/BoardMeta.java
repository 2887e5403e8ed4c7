/*
 * Board visibility reported through onShowBoard. flag holds one of the State values, 0 or 1.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class BoardMeta extends Jsonable {
    @SerializedName("flag")
    public int flag;

    public interface State {
        int OFF = 0;
        int ON = 1;
    }
}
