/*
 * Lets a ready-made JSON string sit inside an object Gson serializes. The adapter writes it in
 * place unparsed, so it appears as JSON rather than a quoted string, and reading one back throws.
 */
package com.soltevo.webmidi.score.core;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * json同化，将传入的json直接返回，用以控制不好生成json内容的对象
 */
@JsonAdapter(RawJson.JsAdapter.class)
public class RawJson {

    public String json; // 原始 json 字符串，序列化时原样写出

    public RawJson(String json){
      this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }

    static class JsAdapter extends TypeAdapter<RawJson> {

        @Override
        public void write(JsonWriter out, RawJson value) throws IOException {
            // Nothing is validated: whatever text json holds goes straight into the output.
            out.jsonValue(value.json);
        }

        @Override
        public RawJson read(JsonReader in) throws IOException {
            throw new RuntimeException("unsupported for now!");
        }
    }
}
