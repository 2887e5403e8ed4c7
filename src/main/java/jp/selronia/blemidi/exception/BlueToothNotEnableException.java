/*
 * Unchecked BleException reporting that Bluetooth is not enabled.
 */
package jp.selronia.blemidi.exception;

/**
 * About Bluetooth not enable
 */
public class BlueToothNotEnableException extends BleException {

    public BlueToothNotEnableException() {
        super("BlueTooth Not Enable Exception Occurred!");
    }

    /**
     * Keeps the underlying cause attached when wrapping another failure, so its stack trace is not
     * lost.
     */
    public BlueToothNotEnableException(String message, Throwable cause) {
        super(message, cause);
    }

    public BlueToothNotEnableException(String detailMessage) {
        super(detailMessage);
    }

}
