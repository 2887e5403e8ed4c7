package com.soltevo.webmidi.score.annotations;

import com.soltevo.webmidi.score.core.callback.EventType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在 EventFilter 中使用此注解表示：是否拦截某类 event 事件
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({}) // 目前注解只能用于 interface , 拦截函数的方法为 接口 method
public @interface Filter {
    /**
     * 要拦截的事件类型
     */
    EventType type();

    /**
     * 拦截函数，返回值必须为 boolean true 表示拦截该次事件，不执行，false 表示继续执行
     */
    String method();
}
