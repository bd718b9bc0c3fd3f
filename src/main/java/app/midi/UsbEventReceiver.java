package app.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.cargus_guitar_os.UsbDirectAudio;

/**
 * Every broadcast it receives, attach or detach, triggers the same components callback. The
 * action is only logged.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    public final UsbDirectAudio usb;

    public UsbEventReceiver(UsbDirectAudio usb) {
        this.usb = usb;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("CARGUS_USB_DIRECT", "USB " + intent.getAction());
        usb.components.produce();
    }
}
