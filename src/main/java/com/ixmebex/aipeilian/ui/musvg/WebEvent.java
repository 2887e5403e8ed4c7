/*
 * Groups event types for the web page; Back carries no data.
 */
package com.ixmebex.aipeilian.ui.musvg;

public interface WebEvent {
    class Back {
    }
}
