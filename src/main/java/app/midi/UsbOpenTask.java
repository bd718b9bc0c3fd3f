/*
 * Runnable whose four Object fields are read differently by kind. Kind 0 opens a UsbDevice's
 * interfaces through UsbDirectAudio.openInterfaces and hands the outcome pair to a PendingResult
 * via usb.handler. Any other kind passes an error, with code, message and details, to the delegate
 * of a chained MethodResult.
 */
package app.midi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import callbacks.PendingResult;
import com.example.cargus_guitar_os.UsbDirectAudio;
import kotlin.Pair;
import methods.MethodResult;
import tasks.MainThreadTask;

public final class UsbOpenTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public UsbOpenTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    UsbDirectAudio usb = (UsbDirectAudio) first;
                    UsbManager manager = (UsbManager) second;
                    UsbDevice device = (UsbDevice) third;
                    PendingResult pending = (PendingResult) fourth;
                    Pair outcome;
                    try {
                        outcome = usb.openInterfaces(manager, device);
                    } catch (Throwable error) {
                        String message = error.getClass().getSimpleName() + ": " + error.getMessage();
                        outcome = new Pair(null, message);
                    }
                    // The outcome is delivered back on the main thread.
                    usb.handler.post(new MainThreadTask(pending, outcome, 5));
                    return;
                }
            default:
                {
                    MethodResult chained = (MethodResult) first;
                    String code = (String) second;
                    String message = (String) third;
                    ((MethodResult) chained.delegate).error(code, message, fourth);
                    return;
                }
        }
    }
}
