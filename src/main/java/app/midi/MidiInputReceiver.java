/*
 * Parses the raw byte stream of one MIDI output port into complete channel messages and posts each
 * as a MidiMessageTask to the manager's main-thread handler. runningStatus and dataCount persist
 * across onSend calls, so a message split over several sends is still assembled.
 */
package app.midi;

import android.media.midi.MidiReceiver;

import java.util.Objects;

public final class MidiInputReceiver extends MidiReceiver {
    public int runningStatus;
    public final MidiDeviceManager hub;
    public final String portName;
    public final int[] buffer = new int[2];
    public int dataCount;

    public MidiInputReceiver(MidiDeviceManager hub, String portName) {
        this.hub = hub;
        this.portName = portName;
    }

    @Override
    public final void onSend(byte[] message, int offset, int count, long timestamp) {
        Objects.requireNonNull(message);
        int end = offset + count;
        for (int i = offset; i < end; ++i) {
            int b = message[i] & 255;
            // real-time messages are ignored and do not reset running status
            if (b >= 248) {
                continue;
            }
            // System common and exclusive bytes cancel running status, so their data bytes are
            // skipped until the next channel status arrives.
            if (b >= 240) {
                runningStatus = 0;
                dataCount = 0;
                continue;
            }
            if (b >= 128) {
                runningStatus = b;
                dataCount = 0;
                continue;
            }
            int status = runningStatus;
            if (status == 0) {
                continue;
            }
            buffer[dataCount++] = b;
            int statusType = status & 240;
            // program change and channel pressure carry a single data byte
            int dataNeeded = statusType != 192 && statusType != 208 ? 2 : 1;
            // Data bytes reuse the last status: after status 144 the bytes 60 100 62 0 post
            // (144,60,100) and then (144,62,0), because dataCount resets here while runningStatus
            // stays.
            if (dataCount >= dataNeeded) {
                int data1 = buffer[0];
                int data2 = dataNeeded == 2 ? buffer[1] : 0;
                dataCount = 0;
                this.hub.handler.post(new MidiMessageTask(this.hub, status, data1, data2, this));
            }
        }
    }
}
