/*
 * Keeps two shared Gson instances, one compact and one pretty-printing, and routes all conversion
 * through them. fromJson takes a reflect Type, so generic targets can be parsed using a Gson
 * TypeToken's type.
 */
package com.soltevo.webmidi.score.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * gson 封装；类型上的 @JsonAdapter（如 {@link RawJson}）由 gson 自行处理。
 */
public class JsonUtils {
    private static final Gson gson = new Gson();
    private static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String toPrettyJson(Object object) {
        return prettyGson.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
