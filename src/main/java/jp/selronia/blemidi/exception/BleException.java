/*
 * Unchecked abstract base for the library's Bluetooth exceptions, so callers throw a subclass but
 * can catch this type.
 */
package jp.selronia.blemidi.exception;

public abstract class BleException extends RuntimeException {

    public BleException() {
    }

    public BleException(String message, Throwable cause) {
        super(message, cause);
    }

    public BleException(String detailMessage) {
        super(detailMessage);
    }

    public BleException(Throwable cause) {
        super(cause);
    }
}
