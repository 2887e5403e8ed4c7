/*
 * Recording result delivered to onNewRecord: a score id, a record id and a nested ScoreDetail of
 * numeric ratings.
 */
package com.soltevo.webmidi.score.interfaces.meta;

import com.google.gson.annotations.SerializedName;
import com.soltevo.webmidi.score.core.Jsonable;

public final class ResultMeta extends Jsonable{
    @SerializedName("score_id")
    public String scoreId;
    @SerializedName("id")
    public String id;
    @SerializedName("score")
    public ScoreDetail score;

    public static class ScoreDetail {
        @SerializedName("expressive")
        public double expressive;
        /**
         * Named finalScore because final is a Java keyword. SerializedName keeps the JSON key as
         * final.
         */
        @SerializedName("final")
        public double finalScore;
        @SerializedName("technique")
        public double technique;
        @SerializedName("complete")
        public double complete;
        @SerializedName("pitch")
        public double pitch;
        /**
         * Maps the snake_case key rhythm_speed onto a camelCase field.
         */
        @SerializedName("rhythm_speed")
        public double rhythmSpeed;
        @SerializedName("difficulty")
        public double difficulty;
    }
}
