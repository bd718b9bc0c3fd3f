package tasks;

import callbacks.PendingResult;
import com.example.cargus_guitar_os.MainActivity;

/**
 * Kind 5 takes (PendingResult, kotlin.Pair outcome) and completes the result with the outcome.
 * Kind 4 takes (MainActivity, output name) and tells the engine on the usb_direct channel.
 */
public final class MainThreadTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public MainThreadTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 5) {
            kotlin.Pair outcome = (kotlin.Pair) second;
            ((PendingResult) first).complete(outcome.getFirst(), (String) outcome.getSecond());
        } else {
            MainActivity activity = (MainActivity) first;
            activity.channel(activity.usbDirectChannelName).invoke("outputChanged", second, null);
        }
    }
}
