/*
 * Transform whose behaviour is chosen by kind and shared by several callers. Kinds 0 and 1 map an
 * AudioDeviceInfo to its type name. Kinds 5 and above map one to an id, name and type line for
 * logs, and kind 3 maps an int encoding to its name. Kind 2 posts a string to the main handler as
 * a MainThreadTask, and kind 4 sends a device list to midiDeviceSink; both return Unit.
 */
package app.midi;

import android.media.AudioDeviceInfo;

import channels.EventSink;
import com.example.cargus_guitar_os.MainActivity;
import core.Unit;
import functions.Transform;
import tasks.MainThreadTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AudioDeviceMapper implements Transform {
    public final int kind;
    public final MainActivity activity;

    public AudioDeviceMapper(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    // Kinds 0 and 1 are identical. AudioChannelHandler uses 0 for its output
                    // warning and 1 for its input warning.
                    AudioDeviceInfo info = (AudioDeviceInfo) value;
                    int type = info.getType();
                    return MainActivity.typeName(type);
                }
            case 1:
                {
                    AudioDeviceInfo info = (AudioDeviceInfo) value;
                    int type = info.getType();
                    return MainActivity.typeName(type);
                }
            case 2:
                {
                    String text = (String) value;
                    // The text is handed to MainThreadTask kind 4 on mainHandler, and Unit comes
                    // back at once.
                    activity.mainHandler.post(new MainThreadTask(activity, text, 4));
                    return unit;
                }
            case 3:
                {
                    int intValue = (Integer) value;
                    return MainActivity.encodingName(intValue);
                }
            case 4:
                {
                    List list = (List) value;
                    EventSink sink = activity.midiDeviceSink;
                    if (sink != null) {
                        // The list is wrapped as a one-entry map under devices. With no sink set,
                        // the list is dropped.
                        Map map = Collections.singletonMap("devices", list);
                        sink.success(map);
                    }
                    return unit;
                }
            case 5:
                {
                    AudioDeviceInfo info = (AudioDeviceInfo) value;
                    int id = info.getId();
                    CharSequence productName = info.getProductName();
                    int type = info.getType();
                    String typeName = MainActivity.typeName(type);
                    return "id=" + id + " name=" + productName + " type=" + typeName;
                }
            // Kind 6, used by AudioDeviceListener for added devices, lands here and formats
            // exactly like kind 5.
            default:
                {
                    AudioDeviceInfo info = (AudioDeviceInfo) value;
                    int id = info.getId();
                    CharSequence productName = info.getProductName();
                    int type = info.getType();
                    String typeName = MainActivity.typeName(type);
                    return "id=" + id + " name=" + productName + " type=" + typeName;
                }
        }
    }
}
