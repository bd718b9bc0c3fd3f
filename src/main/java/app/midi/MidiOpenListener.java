/*
 * Finishes an open started by MidiDeviceManager.openDevice. It opens each output port of the
 * device and connects a new MidiInputReceiver to it. It then records the device with its ports and
 * its name in the manager's maps and sends the updated name list to the listener.
 */
package app.midi;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiSender;
import android.util.Log;

import app.lang.ValuePair;
import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MidiOpenListener implements MidiManager.OnDeviceOpenedListener {
    public final String deviceName;
    public final MidiDeviceInfo deviceInfo;
    public final MidiDeviceManager hub;

    public MidiOpenListener(String deviceName, MidiDeviceInfo deviceInfo, MidiDeviceManager hub) {
        this.deviceName = deviceName;
        this.deviceInfo = deviceInfo;
        this.hub = hub;
    }

    @Override
    public final void onDeviceOpened(MidiDevice midiDevice) {
        MidiDeviceManager midiDeviceManager = this.hub;
        LinkedHashMap map = midiDeviceManager.deviceNames;
        String name = this.deviceName;
        // A failed open leaves no entry in openDevices, so a later add event for the same id tries
        // again.
        if (midiDevice == null) {
            Log.w("CARGUS_MIDI", "não abriu " + name);
            return;
        }
        List ports = new ArrayList();
        int portCount = deviceInfo.getOutputPortCount();
        for (int i = 0; i < portCount; ++i) {
            MidiSender port = midiDevice.openOutputPort(i);
            if (port != null) {
                // Each port gets its own receiver, so running status is tracked per port, while
                // all of them report the device name.
                port.connect(new MidiInputReceiver(midiDeviceManager, name));
                ports.add(port);
            }
        }
        midiDeviceManager.openDevices.put(deviceInfo.getId(), new ValuePair(midiDevice, ports));
        map.put(deviceInfo.getId(), name);
        midiDeviceManager.listener.invoke(
                CollectionUtils.toList(map.values()));
    }
}
