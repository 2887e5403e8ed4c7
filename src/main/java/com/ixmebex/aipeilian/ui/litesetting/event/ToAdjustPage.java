/*
 * An empty class whose instances carry no data beyond their type.
 */
package com.ixmebex.aipeilian.ui.litesetting.event;

public class ToAdjustPage {
}
