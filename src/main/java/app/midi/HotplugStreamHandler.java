/*
 * Starts and stops three event streams on the shared MainActivity, chosen by kind. On listen, each
 * kind stores its sink in a MainActivity field and starts its source: kind 0 the MIDI device
 * tracker, kind 1 an input device report, and other kinds the audio device callback and the USB
 * attach/detach receiver. On cancel, each kind clears its sink and undoes what listen registered.
 * For the hotplug kind, a null check and a flag keep repeated listen calls from registering twice.
 */
package app.midi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.util.Log;

import app.util.CollectionUtils;
import app.util.EmptyList;
import channels.EventSink;
import channels.StreamHandler;
import com.example.cargus_guitar_os.MainActivity;
import com.example.cargus_guitar_os.UsbDirectAudio;

import java.util.List;

public final class HotplugStreamHandler implements StreamHandler {
    /**
     * 0 selects the MIDI device stream, 1 the input device stream, and any other value the audio
     * and USB hotplug stream.
     */
    public final int kind;
    public final MainActivity activity;

    public HotplugStreamHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onListen(EventSink sink) {
        switch (kind) {
            case 0:
                {
                    // The sink is stored first, before the MIDI callback is registered and devices
                    // are opened.
                    activity.midiDeviceSink = sink;
                    MidiDeviceManager tracker = (MidiDeviceManager) activity.midiDevices.getValue();
                    MidiManager midiManager = tracker.midiManager;
                    AudioDeviceMapper onDevicesChanged = tracker.listener;
                    // Without a MidiManager, onDevicesChanged receives EmptyList.INSTANCE in place of
                    // a device list.
                    if (midiManager == null) {
                        onDevicesChanged.invoke(EmptyList.INSTANCE);
                    } else {
                        // After the callback is registered, every device the MidiManager lists
                        // right now is opened through the tracker.
                        midiManager.registerDeviceCallback(tracker.callback, tracker.handler);
                        MidiDeviceInfo[] devices = midiManager.getDevices();
                        for (MidiDeviceInfo info : devices) {
                            tracker.openDevice(info);
                        }
                        // The names collected in deviceNames are copied into a list and sent once
                        // through the tracker's listener.
                        onDevicesChanged.invoke(CollectionUtils.toList(tracker.deviceNames.values()));
                    }
                    return;
                }
            case 1:
                {
                    activity.inputDeviceSink = sink;
                    // reportInputDevices runs right after the sink is set, without waiting for a
                    // device change.
                    activity.reportInputDevices();
                    return;
                }
            default:
                {
                    activity.hotplugSink = sink;
                    // The null check keeps repeated listens to one AudioDeviceListener, whose
                    // events are delivered on mainHandler.
                    if (activity.audioDeviceCallback == null) {
                        AudioManager manager = (AudioManager) activity.getSystemService("audio");
                        AudioDeviceListener callback = new AudioDeviceListener(activity, 0);
                        manager.registerAudioDeviceCallback(callback, activity.mainHandler);
                        activity.audioDeviceCallback = callback;
                        Log.i("CARGUS_HOTPLUG", "AudioDeviceCallback registrado");
                    }
                    UsbDirectAudio usb = activity.usbDirectAudio();
                    // The receiver object belongs to UsbDirectAudio and is reused;
                    // hotplugReceiverRegistered keeps it from being registered twice.
                    UsbEventReceiver receiver = usb.hotplugReceiver;
                    if (!usb.hotplugReceiverRegistered) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                        int sdk = Build.VERSION.SDK_INT;
                        Activity host = usb.activity;
                        // System broadcasts such as USB attach and detach still reach a receiver
                        // registered with RECEIVER_NOT_EXPORTED on API 33 and later.
                        if (sdk >= 33) {
                            host.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            host.registerReceiver(receiver, filter);
                        }
                        usb.hotplugReceiverRegistered = true;
                    }
                    return;
                }
        }
    }

    @Override
    public final void onCancel() {
        switch (kind) {
            case 0:
                {
                    // The MIDI callback can only have been registered when a MidiManager exists,
                    // so it is unregistered only in that case.
                    MidiDeviceManager tracker = (MidiDeviceManager) activity.midiDevices.getValue();
                    MidiManager midiManager = tracker.midiManager;
                    if (midiManager != null) {
                        midiManager.unregisterDeviceCallback(tracker.callback);
                    }
                    // Iterate over a copy: closing a device removes it from the map.
                    for (Number id : (List<Number>) CollectionUtils.toList(tracker.openDevices.keySet())) {
                        tracker.removeDevice(id.intValue());
                    }
                    // The sink is cleared only after every open device has been removed.
                    activity.midiDeviceSink = null;
                    return;
                }
            case 1:
                this.activity.inputDeviceSink = null;
                return;
            default:
                {
                    activity.hotplugSink = null;
                    AudioDeviceListener callback = activity.audioDeviceCallback;
                    if (callback != null) {
                        ((AudioManager) activity.getSystemService("audio")).unregisterAudioDeviceCallback(callback);
                        // The field is nulled after unregistering, so a later listen registers a
                        // fresh callback.
                        activity.audioDeviceCallback = null;
                        Log.i("CARGUS_HOTPLUG", "AudioDeviceCallback removido");
                    }
                    UsbDirectAudio usb = activity.usbDirectAudio();
                    if (usb.hotplugReceiverRegistered) {
                        // Any failure to unregister is swallowed. The flag is reset regardless, so
                        // the next listen registers the receiver again.
                        try {
                            usb.activity.unregisterReceiver(usb.hotplugReceiver);
                        } catch (Throwable ignored) {}
                        usb.hotplugReceiverRegistered = false;
                    }
                    return;
                }
        }
    }
}
