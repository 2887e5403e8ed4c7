// Stand-in part of the piano's USB side: a Robolectric UsbDeviceConnection shadow that hands bulk
// transfers on a UsbPiano's endpoint to that piano at once; other endpoints keep Robolectric's pipe.
package standin.piano;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowPianoUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPiano piano = UsbPiano.of(endpoint);
        if (piano == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        // Timeout is ignored here; Android's call may block until it expires.
        return piano.fromHost(buffer, offset, length);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
