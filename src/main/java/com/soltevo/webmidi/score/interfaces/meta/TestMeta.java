/*
 * Test settings passed to JsCallback.endRecord: API URL, device type and tester, each a JSON
 * string.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class TestMeta extends Jsonable {
    @SerializedName("apiUrl")
    public String apiUrl;
    @SerializedName("deviceType")
    public String deviceType;
    @SerializedName("tester")
    public String tester;

}
