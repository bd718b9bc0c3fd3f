/*
 * Builds one of several activity-bound objects on demand, chosen by the integer kind fixed at
 * construction. Kind 0 gives a ReceivedFileImporter, 1 a MidiDeviceManager and 2 a UsbDirectAudio.
 * Any other value posts an ActivityTask to the activity's main handler and returns Unit.INSTANCE.
 * Kind 2 hands UsbDirectAudio a kind-3 factory, so producing from that nested factory takes the
 * posting path.
 */
package app.midi;

import com.example.cargus_guitar_os.MainActivity;
import com.example.cargus_guitar_os.UsbDirectAudio;

import app.func.Producer;
import app.task.ActivityTask;
import core.Unit;

// Creates the component selected by kind.
public final class ComponentFactory implements Producer {
    public final int kind;
    public final MainActivity activity;

    public ComponentFactory(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object produce() {
        switch (kind) {
            case 0: {
                return new ReceivedFileImporter(activity);
            }
            case 1: {
                return new MidiDeviceManager(activity, new ActivityHolder(activity),
                        new AudioDeviceMapper(activity, 4));
            }
            case 2: {
                return new UsbDirectAudio(activity, new ComponentFactory(activity, 3),
                        new AudioDeviceMapper(activity, 2));
            }
            default: {
                activity.mainHandler.post(new ActivityTask(activity, 5));
                return Unit.INSTANCE;
            }
        }
    }
}
