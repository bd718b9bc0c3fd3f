/*
 * Tracks the MIDI devices opened for input and reports their display names. openDevice starts an
 * asynchronous open, and its MidiOpenListener later records the device and ports in openDevices
 * and the name in deviceNames, both keyed by device id. removeDevice takes both entries out and
 * closes the ports and device. After each change the listener gets the current names in insertion
 * order, and open results and message tasks all run on the main-looper handler.
 */
package app.midi;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;

import app.lang.ValuePair;
import app.util.CollectionUtils;

import java.util.LinkedHashMap;
import java.util.List;

public final class MidiDeviceManager {
    public final ActivityHolder host;
    public final AudioDeviceMapper listener;
    public final Handler handler;
    public final MidiManager midiManager;
    public final LinkedHashMap openDevices;
    public final LinkedHashMap deviceNames;
    public final MidiDeviceCallback callback;

    public MidiDeviceManager(Context context,
                             ActivityHolder activityHolder,
                             AudioDeviceMapper audioDeviceMapper) {
        this.host = activityHolder;
        this.listener = audioDeviceMapper;
        this.handler = new Handler(Looper.getMainLooper());
        // midiManager stays null when the MIDI feature is missing or the service has another type;
        // openDevice then does nothing.
        MidiManager midiManager = null;
        if (context.getPackageManager().hasSystemFeature("android.software.midi")) {
            Object systemService = context.getSystemService("midi");
            if (systemService instanceof MidiManager) midiManager = (MidiManager) systemService;
        }
        this.midiManager = midiManager;
        this.openDevices = new LinkedHashMap();
        this.deviceNames = new LinkedHashMap();
        this.callback = new MidiDeviceCallback(this);
    }

    public final void removeDevice(int deviceId) {
        ValuePair removedDevice =
                (ValuePair) this.openDevices.remove(Integer.valueOf(deviceId));
        // An id absent from openDevices (never opened, failed to open or already removed) returns
        // before the listener is notified.
        if (removedDevice == null) {
            return;
        }

        MidiDevice device = (MidiDevice) removedDevice.first;
        List openPorts = (List) removedDevice.second;
        this.deviceNames.remove(deviceId);
        for (MidiOutputPort port : (List<MidiOutputPort>) openPorts) {
            // Close failures are swallowed so one bad port cannot stop the others, the device
            // close or the updated name list.
            try {
                port.close();
            } catch (Throwable ignored) { }
        }
        try {
            device.close();
        } catch (Throwable ignored) { }
        this.listener.invoke(
                CollectionUtils.toList(this.deviceNames.values()));
    }

    public final void openDevice(MidiDeviceInfo device) {
        MidiManager midiManager = this.midiManager;
        if (midiManager == null) {
            return;
        }
        Object key = device.getId();
        if (this.openDevices.containsKey(key)) {
            return;
        }

        // A device with no output ports has nothing to read input from, so it is never opened.
        if (device.getOutputPortCount() == 0) {
            return;
        }

        // The name falls back from the product property to the name property to "MIDI " plus the
        // id, e.g. "MIDI 7" for id 7.
        String deviceName = device.getProperties().getString("product");
        if (deviceName == null) {
            deviceName = device.getProperties().getString("name");
            if (deviceName == null) {
                deviceName = "MIDI " + device.getId();
            }
        }

        MidiOpenListener openListener =
                new MidiOpenListener(deviceName, device, this);
        midiManager.openDevice(device, openListener, this.handler);
    }
}
