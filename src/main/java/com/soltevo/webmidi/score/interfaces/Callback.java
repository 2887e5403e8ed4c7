/*
 * Single-method consumer used for asynchronous results, so lambdas can implement it.
 */
package com.soltevo.webmidi.score.interfaces;

@FunctionalInterface
public interface Callback<T> {
    void accept(T t);
}
