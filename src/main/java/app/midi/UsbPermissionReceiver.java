package app.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.example.cargus_guitar_os.UsbDirectAudio;

// callbacks.PendingResult is named in full: BroadcastReceiver has a PendingResult of its own.
/** Waits for the answer to one USB permission request, then opens the device or reports the refusal. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbDirectAudio usb;
    public final UsbManager manager;
    public final UsbDevice device;
    public final UsbPermissionTask openTask;
    public final callbacks.PendingResult pending;

    public UsbPermissionReceiver(UsbDirectAudio usb, UsbManager manager, UsbDevice device,
                                 UsbPermissionTask openTask, callbacks.PendingResult pending) {
        this.usb = usb;
        this.manager = manager;
        this.device = device;
        this.openTask = openTask;
        this.pending = pending;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        usb.activity.unregisterReceiver(this);
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            openTask.invoke();
        } else {
            pending.complete(null, "permiss\u00e3o USB negada");
        }
    }
}
