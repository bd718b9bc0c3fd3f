/*
 * Runnable with two jobs chosen by kind. Kind 0 takes a UsbDirectAudio and sets its activity
 * window's sustained performance mode and keep-screen-on flag to match enabled, so both are on or
 * both are off. Any other kind takes a ListenerHost and sends enabled as an event to its sink,
 * skipping the send when no sink is set.
 */
package app.midi;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import channels.EventSink;
import com.example.cargus_guitar_os.UsbDirectAudio;
import listeners.ListenerHost;

public final class SustainedModeTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * The single value applied by either kind: the window mode and flag, or the event payload.
     */
    public final boolean enabled;

    public SustainedModeTask(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    Activity activity = ((UsbDirectAudio) target).activity;
                    Window window = activity.getWindow();
                    window.setSustainedPerformanceMode(enabled);
                    if (enabled) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    return;
                }
            default:
                {
                    EventSink sink = ((ListenerHost) target).sink;
                    if (sink != null) {
                        sink.success(this.enabled);
                    }
                    return;
                }
        }
    }
}
