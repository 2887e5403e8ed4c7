/*
 * Methods the Java side implements to receive calls from the page: score loading, actions that
 * carry JSON-mapped meta objects, status changes and recording results. The EventFilter annotation
 * declares a Filter that pairs the onSync method with EventType.SYNC. onSync is the only method
 * here that returns a value, a boolean.
 */
package com.soltevo.webmidi.score.interfaces;

import com.soltevo.webmidi.score.annotations.EventFilter;
import com.soltevo.webmidi.score.annotations.Filter;
import com.soltevo.webmidi.score.core.callback.EventType;
import com.soltevo.webmidi.score.interfaces.meta.BoardMeta;
import com.soltevo.webmidi.score.interfaces.meta.DeviceMeta;
import com.soltevo.webmidi.score.interfaces.meta.EraserMeta;
import com.soltevo.webmidi.score.interfaces.meta.ErrorMeta;
import com.soltevo.webmidi.score.interfaces.meta.ResultMeta;
import com.soltevo.webmidi.score.interfaces.meta.TestMeta;
import com.soltevo.webmidi.score.interfaces.meta.TrackMeta;
import com.soltevo.webmidi.score.interfaces.meta.VideoMeta;

/***
 * Callbacks from JavaScript
 */
@EventFilter(@Filter(method = "onSync", type = EventType.SYNC))
public interface JsCallback {
    // scoreId
    void onLoadScore(String scoreId);

    // action
    default void onTrack(TrackMeta meta) {
    }

    // action
    void onDeviceChange(DeviceMeta meta);

    // action
    void onShowBoard(BoardMeta state);

    // action
    void onEraser(EraserMeta state);

    // action
    void onPlayVideo(VideoMeta state);

    // action
    void onError(ErrorMeta state);

    // action
    boolean onSync(String json);

    // status
    void onDocumentLoad();

    // status
    void onLoadGraffiti();

    // status
    void onCursorPosition(int position);


    /**
     * Default no-op, so implementers override it only when they need to react to a recording
     * start.
     */
    default void startRecord() {
    }

    /**
     * Also a no-op by default. testMeta carries the API URL, device type and tester.
     */
    default void endRecord(TestMeta testMeta) {
    }

    /**
     * Abstract, unlike the two methods above, so every implementation must handle a new result.
     */
    void onNewRecord(ResultMeta resultMeta);
}
