/*
 * MainActivity registers two method handlers and three stream handlers by channel name in
 * onCreate, and ties a lazily built file importer and a drag listener to the usb_audio channel so
 * that launch and new intents and drops reach it. Key and motion events from game controllers are
 * intercepted instead of dispatched: a per-device button bitmask and six scaled axis values are
 * kept in two maps, and every change is pushed to inputDeviceSink together with the device list
 * when a device is first seen. Audio devices can be listed as small maps or have their
 * capabilities logged.
 */
package com.example.cargus_guitar_os;

import app.util.CollectionUtils;
import app.util.Lists;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import kotlin.ranges.RangesKt;

import methods.MethodResult;

import channels.EventSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import core.Lazy;

import support.ArrayFormatter;
import support.EventFactory;
import app.util.EmptyList;
import support.ListFormatter;
import app.util.MapFactory;

import app.drag.DragDropHost;
import app.drag.DragEventListener;
import app.midi.AudioChannelHandler;
import app.midi.AudioDeviceListener;
import app.midi.ComponentFactory;
import app.midi.HotplugStreamHandler;
import app.midi.DeviceInfoFormatter;
import app.midi.ReceivedFileImporter;

import base.BaseActivity;

import strings.StringUtils;

import core.Pair;

/**
 * CARGUS main activity: lists and logs audio devices and forwards game controller input.
 */
public final class MainActivity extends BaseActivity {
    /**
     * Key under which the usb_audio method handler is registered; channel() is looked up with the
     * same name for the importer and the drag host.
     */
    public final String usbAudioChannelName = "com.example.cargus_guitar_os/usb_audio";
    /**
     * Built on the first getValue(); onCreate forces creation, so later calls reuse one importer.
     */
    public final Lazy fileImporter = new Lazy(() -> new ReceivedFileImporter(this));
    public final Lazy midiDevices = new Lazy(new ComponentFactory(this, 1));

    public static final int NO_DEVICE = 0;

    /**
     * These sinks are plain fields that may be null; readers copy them to a local and skip sending
     * when null.
     */
    public EventSink methodChannelSink, midiDeviceSink;
    public EventSink hotplugSink;
    public AudioDeviceListener audioDeviceCallback;
    public DragEventListener dragEventListener;

    // Permissão de microfone pendente
    public MethodResult pendingPermissionCallback;

    // Controller input reporting
    public EventSink inputDeviceSink;
    /**
     * Device id to Integer bitmask, where bit n is the nth gamepad button counted from BUTTON_A; a
     * device with no entry is treated as 0.
     */
    public final LinkedHashMap buttonStates = new LinkedHashMap<Integer, Integer>();
    /**
     * Device id to a double[6] in the order X, Y, Z, RZ, RX, RY, each scaled to 0..65535, with
     * 32767.5 as the centred default.
     */
    public final LinkedHashMap axisStates = new LinkedHashMap<Integer, double[]>();

    /**
     * Only permission results carrying this code are handled; all others are ignored.
     */
    public final int permissionRequestCode = 7301;

    public final String audioEventsChannelName = "com.example.cargus_guitar_os/usb_audio_events";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String usbDirectChannelName = "com.example.cargus_guitar_os/usb_direct";
    public final String midiChannelName = "com.example.cargus_guitar_os/midi";
    public final String inputDevicesChannelName = "com.example.cargus_guitar_os/input_devices";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler classes are shared, and the int argument picks the variant for each channel.
        methodHandlers.put(usbAudioChannelName, new AudioChannelHandler(this, 0));
        methodHandlers.put(usbDirectChannelName, new AudioChannelHandler(this, 1));
        streamHandlers.put(audioEventsChannelName, new HotplugStreamHandler(this, 2));
        streamHandlers.put(midiChannelName, new HotplugStreamHandler(this, 0));
        streamHandlers.put(inputDevicesChannelName, new HotplugStreamHandler(this, 1));
        ((ReceivedFileImporter) fileImporter.getValue()).listener = channel(usbAudioChannelName);
        // The listener collects drag permissions, and onDestroy releases them.
        dragEventListener = new DragEventListener(new DragDropHost(this, channel(usbAudioChannelName)));
        getWindow().getDecorView().setOnDragListener(dragEventListener);
        ((ReceivedFileImporter) fileImporter.getValue()).handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases every DragAndDropPermissions the drag listener kept, so granted URI access does
        // not outlive the activity.
        for (DragAndDropPermissions permission : dragEventListener.permissions) permission.release();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((ReceivedFileImporter) fileImporter.getValue()).handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Returning early leaves pendingPermissionCallback untouched for a later matching result.
        if (requestCode != permissionRequestCode) return;
        // An empty grantResults array, as with a cancelled request, counts as denied; only the
        // first permission is checked.
        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("CARGUS_HOTPLUG", "Permissão de microfone: granted=" + granted);
        // Copied, answered at most once, then cleared, so a repeated result cannot reply to the
        // same callback twice.
        MethodResult callback = pendingPermissionCallback;
        if (callback != null) callback.success(granted);
        pendingPermissionCallback = null;
    }

    /**
     * Sends {"devices": {id-as-string: name}} listing only gamepad or joystick devices, in the
     * order getDeviceIds returns them; nothing is sent while the sink is null.
     */
    public void reportInputDevices() {
        Map<String, Object> devices = new LinkedHashMap<>();
        int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {
            InputDevice dev = InputDevice.getDevice(id);
            // A device can disappear between getDeviceIds and getDevice, giving null.
            if (dev == null) continue;
            if (!isGameControllerSource(dev.getSources())) continue;
            devices.put(String.valueOf(id), dev.getName());
        }
        EventSink sink = inputDeviceSink;
        if (sink != null) {
            sink.success(Collections.singletonMap("devices", devices));
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only ACTION_MOVE from controller sources is consumed; any other motion event goes to the
        // default dispatch.
        if (isGameControllerSource(event.getSource()) && event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] axisCodes = {
                    MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
                    MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                    MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
            };
            // Checked before the insertion below, so only the first motion event from a device
            // triggers a device-list report.
            boolean isNew = !axisStates.containsKey(Integer.valueOf(event.getDeviceId()));
            Integer deviceKey = Integer.valueOf(event.getDeviceId());
            Object stored = axisStates.get(deviceKey);
            if (stored == null) {
                double[] arr = new double[6];
                for (int i = 0; i < 6; i++) arr[i] = 32767.5;
                axisStates.put(deviceKey, arr);
                stored = arr;
            }
            // Each axis maps from -1..1 to 0..65535: -1.0 gives 0, 0.0 gives 32767.5 and 1.0 gives
            // 65535.
            double[] values = (double[]) stored;
            // Axis range -1..1 mapped onto 0..65535
            for (int i = 0; i < 6; i++) values[i] = (event.getAxisValue(axisCodes[i]) + 1.0) * 32767.5;
            // The device list goes out before the state, so the receiver learns the device first.
            if (isNew) reportInputDevices();
            notifyAxisState(event.getDeviceId());
            // Returning true consumes the event, so the framework does no default handling.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isGameControllerSource(event.getSource()) && KeyEvent.isGamepadButton(event.getKeyCode())) {
            // One bit per button, counted from BUTTON_A; BUTTON_1..BUTTON_16 follow BUTTON_MODE
            int code = event.getKeyCode();
            // Remaps BUTTON_1 to BUTTON_16 to follow BUTTON_MODE: BUTTON_A (96) becomes bit 0,
            // BUTTON_MODE (110) bit 14, BUTTON_1 (188 + 111 - 188 = 111) bit 15 and BUTTON_16 bit
            // 30.
            if (code >= KeyEvent.KEYCODE_BUTTON_1) code += KeyEvent.KEYCODE_BUTTON_MODE + 1 - KeyEvent.KEYCODE_BUTTON_1;
            // Clamping to 0..30 keeps the shift below the sign bit of the int mask.
            int bit = RangesKt.coerceIn(code - KeyEvent.KEYCODE_BUTTON_A, 0, 30);
            Integer deviceKey = Integer.valueOf(event.getDeviceId());
            // Values are read as Number so the raw map needs no unchecked cast.
            int current = buttonStates.containsKey(deviceKey) ? ((Number) buttonStates.get(deviceKey)).intValue() : 0;
            // Other actions leave the bits unchanged, but the mask is still stored and a
            // notification is still sent.
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN: current |= (1 << bit); break;
                case KeyEvent.ACTION_UP:   current &= ~(1 << bit); break;
                default: break;
            }
            buttonStates.put(Integer.valueOf(event.getDeviceId()), Integer.valueOf(current));
            notifyAxisState(event.getDeviceId());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * True when either the full gamepad or the full joystick source bits are present.
     */
    public static boolean isGameControllerSource(int source) {
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
               (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Sends the device id, its six axis values as boxed Doubles and its button mask; a device seen
     * only through key events first gets centred axes stored.
     */
    public void notifyAxisState(int deviceId) {
        // The int id autoboxes to Integer, which matches the keys stored by the dispatch methods.
        double[] axisValues = (double[]) axisStates.get(deviceId);
        if (axisValues == null) {
            axisValues = new double[6];
            for (int i = 0; i < 6; i++) axisValues[i] = 32767.5;
            axisStates.put(deviceId, axisValues);
        }
        EventSink sink = inputDeviceSink;
        if (sink != null) {
            // Axis values sent as a list of boxed doubles
            List values;
            if (axisValues.length == 0) {
                values = EmptyList.INSTANCE;
            } else if (axisValues.length == 1) {
                values = Lists.listOf(axisValues[0]);
            } else {
                ArrayList boxed = new ArrayList<>(axisValues.length);
                for (double value : axisValues) boxed.add(Double.valueOf(value));
                values = boxed;
            }
            // Devices with no button entry report a mask of 0.
            Integer buttons = (Integer) buttonStates.get(deviceId);
            sink.success(EventFactory.create(deviceId, values,
                    buttons != null ? buttons.intValue() : 0));
        }
    }

    /**
     * The component is created on first use through usbDirectLazy and reused afterwards.
     */
    public UsbDirectAudio usbDirectAudio() { return (UsbDirectAudio) usbDirectLazy.getValue(); }

    public final Lazy usbDirectLazy = new Lazy(new ComponentFactory(this, 2));

    /**
     * The three USB device types that set the isUsb flag in listAudioDevices.
     */
    public final Set usbTypeIds = CollectionUtils.setOf(new Integer[]{AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY});

    /**
     * flags go straight to AudioManager.getDevices, for example GET_DEVICES_INPUTS or
     * GET_DEVICES_OUTPUTS, and each device becomes a map with keys id, name, type and isUsb.
     */
    public ArrayList listAudioDevices(int flags) {
        AudioDeviceInfo[] rawDevices = ((AudioManager) getSystemService("audio")).getDevices(flags);
        ArrayList devices = new ArrayList(rawDevices.length);
        for (AudioDeviceInfo rawDevice : rawDevices) {
            CharSequence productName = rawDevice.getProductName();
            // The label is the product name, or the type name when that name is null or blank.
            Object label = productName != null ? productName.toString() : typeName(rawDevice.getType());
            if (productName != null && StringUtils.isBlank((String) label)) label = typeName(rawDevice.getType());
            devices.add(MapFactory.pairsToMap(new Pair[]{new Pair("id", rawDevice.getId()), new Pair("name", label), new Pair("type", typeName(rawDevice.getType())), new Pair("isUsb", usbTypeIds.contains(rawDevice.getType()))}));
        }
        // The whole list is logged on one line, with entries separated by " | ".
        Log.i("CARGUS_AUDIO_DEVICES", "listAudioDevices(direction=" + flags + ") -> " + ListFormatter.join(devices, " | ", null, null, new DeviceInfoFormatter()));
        return devices;
    }

    /** Logs the capabilities reported by [info], each line prefixed with [label]. */
    public static void logDeviceCapabilities(MainActivity activity, AudioDeviceInfo info, String label) {
        // Writes one header line, one line per capability array, one line per AudioProfile and, on
        // newer API levels, extra lines, all under the CARGUS_USB_CAPS tag.
        int id = info.getId();
        CharSequence productName = info.getProductName();
        String type = typeName(info.getType());
        String address = info.getAddress();
        Log.i("CARGUS_USB_CAPS",
                "===== " + label + " id=" + id + " productName=" + productName + " type=" + type + " address='" + address
                + "' =====");
        Log.i("CARGUS_USB_CAPS", label + " isSource=" + info.isSource() + " isSink=" + info.isSink());
        Log.i("CARGUS_USB_CAPS", label + " channelCounts=" + ArrayFormatter.join(info.getChannelCounts(), null));
        Log.i("CARGUS_USB_CAPS", label + " channelMasks=" + ArrayFormatter.join(info.getChannelMasks(), null));
        Log.i("CARGUS_USB_CAPS", label + " channelIndexMasks=" + ArrayFormatter.join(info.getChannelIndexMasks(), null));
        Log.i("CARGUS_USB_CAPS", label + " sampleRates=" + ArrayFormatter.join(info.getSampleRates(), null));
        Log.i("CARGUS_USB_CAPS", label + " encodings="
                + ArrayFormatter.join(info.getEncodings(), encoding -> encodingName((Integer) encoding)));
        // Encapsulation modes and metadata types are only queried from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.i("CARGUS_USB_CAPS", label + " encapsulationModes="
                    + ArrayFormatter.join(info.getEncapsulationModes(), null));
            Log.i("CARGUS_USB_CAPS", label + " encapsulationMetadataTypes="
                    + ArrayFormatter.join(info.getEncapsulationMetadataTypes(), null));
        }
        List<AudioProfile> profiles = info.getAudioProfiles();
        Log.i("CARGUS_USB_CAPS", label + " audioProfiles.count=" + profiles.size());
        // The index gives each profile line a position, starting at profile[0].
        int index = 0;
        for (AudioProfile profile : profiles) {
            String format = encodingName(profile.getFormat());
            String sampleRates = ArrayFormatter.join(profile.getSampleRates(), null);
            String channelMasks = ArrayFormatter.join(profile.getChannelMasks(), null);
            Log.i("CARGUS_USB_CAPS",
                    label + " profile[" + index + "] format=" + format + " sampleRates=" + sampleRates + " channelMasks="
                    + channelMasks + " channelIndexMasks=" + ArrayFormatter.join(profile.getChannelIndexMasks(), null)
                    + " encapsulationType=" + profile.getEncapsulationType());
            index++;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            Log.i("CARGUS_USB_CAPS", label + " audioDescriptors.count=" + info.getAudioDescriptors().size());
        }
        // The speaker layout mask exists only from API 36; the build's API 35 jar lacks it.
        if (sdk >= 36) {
            // Any reflection failure becomes an unchecked IllegalStateException, which ends the
            // logging call.
            try {
                Log.i("CARGUS_USB_CAPS", label + " speakerLayoutChannelMask="
                        + AudioDeviceInfo.class.getMethod("getSpeakerLayoutChannelMask").invoke(info));
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Known encodings get a readable name; any other value n becomes "ENCODING_n".
     */
    public static String encodingName(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_INVALID:           return "INVALID";
            case AudioFormat.ENCODING_DEFAULT:           return "DEFAULT";
            case AudioFormat.ENCODING_PCM_16BIT:         return "PCM_16BIT";
            case AudioFormat.ENCODING_PCM_8BIT:          return "PCM_8BIT";
            case AudioFormat.ENCODING_PCM_FLOAT:         return "PCM_FLOAT";
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:  return "PCM_24BIT_PACKED";
            case AudioFormat.ENCODING_PCM_32BIT:         return "PCM_32BIT";
            default:                                     return "ENCODING_" + encoding;
        }
    }

    /**
     * Unlisted types become "TYPE_n"; the result serves as both the type field and the fallback
     * device label.
     */
    public static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:       return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:  return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:   return "TYPE_BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:     return "TYPE_WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:  return "TYPE_WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:     return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:    return "TYPE_BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_USB_DEVICE:        return "TYPE_USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_HEADSET:       return "TYPE_USB_HEADSET";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:     return "TYPE_USB_ACCESSORY";
            default:                                     return "TYPE_" + type;
        }
    }
}
