/*
 * Forwards MidiManager device notifications to one MidiDeviceManager: an added device goes to
 * openDevice, and a removed one is closed and dropped by its integer id through removeDevice. A
 * null info fails with NullPointerException before reaching the manager.
 */
package app.midi;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

import java.util.Objects;

public final class MidiDeviceCallback extends MidiManager.DeviceCallback {
    public final MidiDeviceManager hub;

    public MidiDeviceCallback(MidiDeviceManager hub) {
        this.hub = hub;
    }

    @Override
    public final void onDeviceAdded(MidiDeviceInfo midiDeviceInfo) {
        Objects.requireNonNull(midiDeviceInfo);
        hub.openDevice(midiDeviceInfo);
    }

    @Override
    public final void onDeviceRemoved(MidiDeviceInfo midiDeviceInfo) {
        Objects.requireNonNull(midiDeviceInfo);
        hub.removeDevice(midiDeviceInfo.getId());
    }
}
