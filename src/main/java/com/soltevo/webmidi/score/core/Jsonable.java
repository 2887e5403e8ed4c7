/*
 * Base class giving subclasses compact JSON from toJsonString and pretty JSON from toString, both
 * through JsonUtils.
 */
package com.soltevo.webmidi.score.core;

/**
 * 可以转化为json string 的数据，需要继承此基类
 */
public abstract class Jsonable {
    /**
     * @return 可以转化为json 字符串的对象数据
     */
    public String toJsonString() {
        return JsonUtils.toJson(this);
    }

    @Override
    public String toString() {
        return JsonUtils.toPrettyJson(this);
    }
}
