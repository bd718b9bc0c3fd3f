// Stand-in for the platform's MIDI service and the MIDI devices behind it, which Robolectric lacks:
// hand it to a real MidiManager (new MidiManager(standIn)). It lists the devices it holds, tells the
// registered listeners when one is attached or detached, and opens each device on request; every
// output port it opens is an empty stream, so a test feeds bytes to the port's receivers itself.
package devices;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MidiServiceStandIn extends IMidiManager.Default {
    public final List<MidiDeviceInfo> devices = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final List<ParcelFileDescriptor> openStreams = new ArrayList<>();

    public void attach(MidiDeviceInfo device) throws RemoteException {
        devices.add(device);
        for (IMidiDeviceListener listener : listeners) listener.onDeviceAdded(device);
    }

    public void detach(MidiDeviceInfo device) throws RemoteException {
        devices.remove(device);
        for (IMidiDeviceListener listener : listeners) listener.onDeviceRemoved(device);
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        return devices.toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        // The transport is ignored here: every held device is listed, unlike the platform's MIDI
        // service, which lists only the devices of that transport.
        return getDevices();
    }

    @Override
    public void registerListener(IBinder token, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder token, MidiDeviceInfo device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        callback.onDeviceOpened(new Server(device), new Binder());
    }

    private final class Server extends IMidiDeviceServer.Stub {
        private MidiDeviceInfo device;

        Server(MidiDeviceInfo device) {
            this.device = device;
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            // Opening any input port gives null here, so it always fails, unlike a real device
            // server, which gives a descriptor for a valid port.
            return null;
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) throws RemoteException {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                openStreams.addAll(List.of(pipe));
                return pipe[0].getFileDescriptor();
            } catch (IOException error) {
                throw new RemoteException(error.getMessage());
            }
        }

        @Override
        public void closePort(IBinder token) {
        }

        @Override
        public void closeDevice() {
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            return 0;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return device;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
            device = deviceInfo;
        }
    }
}
