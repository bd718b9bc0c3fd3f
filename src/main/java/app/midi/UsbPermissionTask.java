package app.midi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import callbacks.PendingResult;
import com.example.cargus_guitar_os.UsbDirectAudio;
import core.Unit;
import functions.Supplier;
import midi.UsbInterfaceInfo;

/**
 * The meaning of the fields depends on kind. Kind 0 takes (UsbDirectAudio, UsbManager,
 * PendingResult) and starts opening the device. Any other kind takes two UsbInterfaceInfo and a
 * UsbDeviceConnection, and sets both interfaces back to alternate setting 0.
 */
public final class UsbPermissionTask implements Supplier {
    public final int kind;
    public final Object first;
    public final Object second;
    public final UsbDevice device;
    public final Object third;

    public UsbPermissionTask(Object first, Object second, UsbDevice device, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.device = device;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    UsbDirectAudio usb = (UsbDirectAudio) first;
                    UsbManager manager = (UsbManager) second;
                    PendingResult pending = (PendingResult) third;
                    // Opening sends synchronous control transfers, so it runs off the platform thread.
                    new Thread(new UsbOpenTask(usb, manager, this.device, pending, 0)).start();
                    return unit;
                }
            default:
                {
                    UsbInterfaceInfo firstInterface = (UsbInterfaceInfo) first;
                    UsbInterfaceInfo secondInterface = (UsbInterfaceInfo) second;
                    UsbDeviceConnection connection = (UsbDeviceConnection) third;
                    int firstNumber = firstInterface.number;
                    // The first interface is reset before the second, both to alternate setting 0.
                    UsbDirectAudio.applyAltSetting(device, connection, firstNumber, 0);
                    UsbDirectAudio.applyAltSetting(device, connection, secondInterface.number, 0);
                    return unit;
                }
        }
    }
}
