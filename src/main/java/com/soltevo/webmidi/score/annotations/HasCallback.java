/*
 * Method annotation kept at run time, so its callback class can be read by reflection.
 */
package com.soltevo.webmidi.score.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HasCallback {
    /**
     * 期望的 callback 是什么类型
     */
    Class<?> value();
}
