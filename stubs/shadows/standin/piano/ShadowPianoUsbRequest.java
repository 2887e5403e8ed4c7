// Stand-in part of the piano's USB side: a Robolectric UsbRequest shadow that tells a UsbPiano the
// host set up its read request, and counts the host's reads so the piano can wait until the host
// has taken what it sent.
package standin.piano;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowPianoUsbRequest extends ShadowUsbRequest {
    private int queued;

    @Override
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        boolean initialized = super.initialize(connection, endpoint);
        UsbPiano piano = UsbPiano.of(endpoint);
        if (initialized && piano != null) {
            piano.hostOpened(connection, this);
        }
        return initialized;
    }

    /**
     * Robolectric's queue blocks until the buffer is full: each call here is one read.
     */
    @Override
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        synchronized (this) {
            queued++;
            notifyAll();
        }
        return super.queue(buffer, length);
    }

    /**
     * Waits until the host started its count-th read (so it has handled the reads before it).
     */
    synchronized void awaitQueued(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (queued < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
