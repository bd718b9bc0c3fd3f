/*
 * Holds one USB endpoint's raw descriptor fields and decodes them with bit masks: payload per
 * interval, usage type, direction and transfer type.
 */
package app.midi;

import android.hardware.usb.UsbConstants;

public final class UsbEndpointDescriptor {
    public final int address;
    public final int attributes;
    public final int maxPacketSize;
    public final int interval;

    public UsbEndpointDescriptor(int address, int attributes, int maxPacketSize, int interval) {
        this.address = address;
        this.attributes = attributes;
        this.maxPacketSize = maxPacketSize;
        this.interval = interval;
    }

    // Bytes per service interval: (additional transactions + 1) * packet size.
    public final int getMaxPacketSize() {
        // Example: 0x1400 has 2 in bits 11-12 and 1024 in bits 0-10, giving (2 + 1) * 1024 = 3072
        // bytes.
        int maxPacketSize = this.maxPacketSize;
        return ((maxPacketSize >> 11 & 3) + 1) * (maxPacketSize & 0x7ff);
    }

    public final int usageType() {
        // Reads bits 4 and 5 of attributes, so the result is 0 to 3.
        return attributes >> 4 & 3;
    }

    public final boolean isDirectionIn() {
        return (address & UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_IN;
    }

    public final boolean isIsochronous() {
        return (attributes & UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_ISOC;
    }
}
