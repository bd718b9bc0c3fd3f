/*
 * Receives audio device add and remove callbacks and routes them by kind. With kind 0 the owner is
 * a MainActivity: each event is logged with the devices' id, name and type, and then "added" or
 * "removed" is sent to hotplugSink when one is set. With any other kind the owner is a
 * UsbDirectAudio. Both events then call UsbDirectAudio.onAudioDevicesChanged with it and ignore
 * the device array.
 */
package app.midi;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.util.Log;

import app.util.ArrayJoiner;
import channels.EventSink;
import com.example.cargus_guitar_os.MainActivity;
import com.example.cargus_guitar_os.UsbDirectAudio;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final int kind;
    /**
     * Cast to MainActivity or UsbDirectAudio depending on kind, so a mismatched pair fails with
     * ClassCastException at the first callback.
     */
    public final Object owner;

    public AudioDeviceListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] infos) {
        switch (kind) {
            case 0:
                {
                    MainActivity activity = (MainActivity) this.owner;
                    Log.i("CARGUS_HOTPLUG", "onAudioDevicesAdded: ".concat(
                            ArrayJoiner.joinToString(infos, new AudioDeviceMapper(activity, 6))));
                    EventSink sink = activity.hotplugSink;
                    if (sink != null) {
                        sink.success("added");
                    }
                    return;
                }
            default:
                UsbDirectAudio.onAudioDevicesChanged((UsbDirectAudio) this.owner);
                return;
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] infos) {
        switch (kind) {
            case 0:
                {
                    MainActivity activity = (MainActivity) this.owner;
                    Log.i("CARGUS_HOTPLUG", "onAudioDevicesRemoved: ".concat(
                            ArrayJoiner.joinToString(infos, new AudioDeviceMapper(activity, 5))));
                    EventSink sink = activity.hotplugSink;
                    if (sink != null) {
                        sink.success("removed");
                    }
                    return;
                }
            default:
                UsbDirectAudio.onAudioDevicesChanged((UsbDirectAudio) this.owner);
                return;
        }
    }
}
