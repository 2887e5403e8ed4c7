/*
 * Signals a Bluetooth adapter problem as an unchecked BleException; the no-argument form reuses
 * the not-enabled message.
 */
package jp.selronia.blemidi.exception;

/**
 * BLE adapter exception
 */
public class BleAdapterException extends BleException {

    public BleAdapterException() {
        super("BlueTooth Not Enable Exception Occurred!");
    }

    public BleAdapterException(String detailMessage) {
        super(detailMessage);
    }

}
