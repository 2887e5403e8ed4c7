package com.soltevo.webmidi.score.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Filters callback events by type, see {@link Filter}
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface EventFilter {
    // Only one Filter per EventType takes effect; the first match in this array is used.
    Filter[] value();
}
