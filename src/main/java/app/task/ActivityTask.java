package app.task;

import channels.EventSink;
import com.example.cargus_guitar_os.MainActivity;

/** Kind 5: a USB device came or went; "usb" goes to the audio hotplug stream when it is listened to. */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        EventSink sink = activity.hotplugSink;
        if (sink != null) sink.success("usb");
    }
}
