/*
 * Runs on the main thread to hand one decoded MIDI message to the activity's midiDeviceSink as the
 * list status, data1, data2, name. The name is the string its MidiInputReceiver was built with,
 * which MidiOpenListener sets to the device's display name. With no sink set, the message is
 * dropped.
 */
package app.midi;

import com.example.cargus_guitar_os.MainActivity;

import app.util.Lists;

public final class MidiMessageTask implements Runnable {
    public final MidiDeviceManager hub;
    public final int status;
    public final int data1;
    public final int data2;
    public final MidiInputReceiver receiver;

    public MidiMessageTask(MidiDeviceManager hub, int status, int data1, int data2, MidiInputReceiver receiver) {
        this.hub = hub;
        this.status = status;
        this.data1 = data1;
        this.data2 = data2;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        ActivityHolder activityHolder = this.hub.host;
        String portName = this.receiver.portName;
        if (activityHolder.activity.midiDeviceSink != null) {
            activityHolder.activity.midiDeviceSink.success(Lists.listOf(status, data1, data2, portName));
        }
    }
}
