/*
 * Method annotation kept at run time, so reflection can read the JavaScript name a method stands
 * for.
 */
package com.soltevo.webmidi.score.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 映射 js 函数名称为 java name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JsMethodName {
    String value();
}
