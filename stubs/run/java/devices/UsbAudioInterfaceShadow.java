// Stand-in for a USB audio interface behind a UsbDeviceConnection (a Robolectric shadow, registered
// with @Config(shadows = …)): it gives the raw descriptors it is handed, records what the host asks
// of it, and answers volume range requests (GET_MIN 130, GET_MAX 131) from its per-channel ranges.
// Its Host shadow of UsbManager stands in for a device that refuses to open while refuseOpen is set.
package devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class UsbAudioInterfaceShadow extends ShadowUsbDeviceConnection {
    public static byte[] rawDescriptors = new byte[0];
    /** Volume {min, max} by channel, in 1/256 dB. */
    public static final Map<Integer, short[]> volumeRanges = new HashMap<>();
    /** What the host did, in order: "claim N", "alt N/A", "control TYPE REQUEST VALUE INDEX [data]", "close". */
    public static final List<String> requests = new ArrayList<>();
    public static boolean refuseOpen;

    public static void reset(byte[] descriptors) {
        rawDescriptors = descriptors;
        refuseOpen = false;
        volumeRanges.clear();
        requests.clear();
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return rawDescriptors;
    }

    @Implementation
    protected int getFileDescriptor() {
        return 42;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        requests.add("claim " + usbInterface.getId());
        return true;
    }

    @Implementation
    @Override
    protected boolean setInterface(UsbInterface usbInterface) {
        requests.add("alt " + usbInterface.getId() + "/" + usbInterface.getAlternateSetting());
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        short[] range = volumeRanges.get(value & 255);
        if (range != null && (request == 130 || request == 131)) {
            short answer = range[request - 130];
            buffer[0] = (byte) answer;
            buffer[1] = (byte) (answer >> 8);
        }
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < length; i++) data.append(i == 0 ? "" : ",").append(buffer[i] & 255);
        requests.add(String.format("control %#x %d %#x %#x [%s]", type, request, value, index, data));
        return length;
    }

    @Implementation
    protected void close() {
        requests.add("close");
    }

    @Implements(UsbManager.class)
    public static class Host extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return refuseOpen ? null : super.openDevice(device);
        }
    }
}
