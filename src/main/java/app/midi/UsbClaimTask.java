/*
 * Supplier that, when invoked, puts one USB interface of the device back to alternate setting 0 on
 * an open connection and returns Unit. The interface, device and connection are fixed at
 * construction, and nothing is sent before invoke.
 */
package app.midi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.example.cargus_guitar_os.UsbDirectAudio;
import core.Unit;
import functions.Supplier;
import midi.UsbInterfaceInfo;

public final class UsbClaimTask implements Supplier {
    public final UsbInterfaceInfo usbInterface;
    public final UsbDevice device;
    public final UsbDeviceConnection connection;

    public UsbClaimTask(UsbInterfaceInfo usbInterface, UsbDevice device, UsbDeviceConnection connection) {
        this.usbInterface = usbInterface;
        this.device = device;
        this.connection = connection;
    }

    @Override
    public final Object invoke() {
        int interfaceNumber = usbInterface.number;
        // This uses applyAltSettingAgain, whereas UsbPermissionTask resets its interfaces
        // through applyAltSetting.
        UsbDirectAudio.applyAltSettingAgain(device, connection, interfaceNumber, 0);
        // Unit is returned because the reset yields no value.
        return Unit.INSTANCE;
    }
}
