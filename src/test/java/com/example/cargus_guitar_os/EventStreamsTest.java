/*
 * Tests the event streams that MainActivity offers: audio hotplug on usb_audio_events, MIDI
 * devices and messages on midi, and game controller state on input_devices. Each test listens,
 * drives the activity with framework events or MidiServiceStandIn, drains the looper and compares
 * the collected events. After onCancel, no further events may reach the list.
 */
package com.example.cargus_guitar_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.lang.ValuePair;
import app.midi.MidiDeviceManager;
import devices.MidiServiceStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

public class EventStreamsTest extends AppTestBase {
    @Test
    public void audioHotplugSendsAddedRemovedAndUsbUntilCancelled() throws Exception {
        List<Object> events = listen("usb_audio_events");
        // Listening again with the same list must not double the events, because the checks below
        // expect each event once.
        stream("usb_audio_events").onListen(events::add);
        events.clear();
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_USB_HEADSET, 5, "Headset", true);

        // Adding and then removing an output device gives added and removed, and each USB
        // broadcast gives usb.
        audio().addOutputDevice(headset, true);
        audio().removeOutputDevice(headset, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertEquals(List.of("added", "removed", "usb", "usb"), events);
        assertTrue(ShadowLog.getLogsForTag("CARGUS_HOTPLUG").stream()
                .anyMatch(log -> log.msg.equals("onAudioDevicesRemoved: id=5 name=Headset type=TYPE_USB_HEADSET")));

        // After cancel, neither a device change nor a USB broadcast reaches the old list, which
        // stays at four.
        stream("usb_audio_events").onCancel();
        audio().addOutputDevice(headset, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(4, events.size());

        // The new listen first yields added, because the headset attached while the stream was
        // cancelled is still present, and then usb for the detach broadcast.
        List<Object> again = listen("usb_audio_events");
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertEquals(List.of("added", "usb"), again);
    }

    @Test
    public void midiListsOpensAndForwardsMessagesUntilCancelled() throws Exception {
        MidiServiceStandIn midi = new MidiServiceStandIn();
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.midi", true);
        shadowOf(activity.getApplication()).setSystemService("midi", new MidiManager(midi));
        // Names come from the product key, then the name key, then MIDI plus the id; device 4 has
        // no output ports and never appears.
        midi.devices.addAll(List.of(midiDevice(1, 1, "product", "Keys"), midiDevice(2, 1, "name", "Pads"),
                midiDevice(3, 1, null, null), midiDevice(4, 0, "product", "Thru")));

        List<Object> events = listen("midi");
        // The first event is an empty device list and the last holds the three usable devices; the
        // events between them are not checked.
        assertEquals(devices(), events.get(0));
        assertEquals(devices("Keys", "Pads", "MIDI 3"), events.get(events.size() - 1));

        // Attaching Drums (id 5, two outputs) appends it to the list, and detaching Keys removes
        // it.
        midi.attach(midiDevice(5, 2, "product", "Drums"));
        midi.detach(midi.devices.get(0));
        idle();
        assertEquals(devices("Pads", "MIDI 3", "Drums"), events.get(events.size() - 1));

        events.clear();
        // Running status, a real-time byte inside a message, one-byte messages, SysEx dropping the status.
        send(5, 0x90, 60, 0xF8, 100, 62, 90, 0xC0, 5, 6, 0xD0, 33, 0xF0, 1, 2, 0xF7, 4, 5, 0x80, 60, 0);
        idle();
        // Each event is the status, two data bytes with 0 for a missing one, and the device name.
        // Traced through the input: 0xF8 vanishes inside the first note, 62 90 and 6 reuse the
        // previous status, and the SysEx block and the 4 5 after it yield nothing.
        assertEquals(List.of(List.of(0x90, 60, 100, "Drums"), List.of(0x90, 62, 90, "Drums"),
                List.of(0xC0, 5, 0, "Drums"), List.of(0xC0, 6, 0, "Drums"), List.of(0xD0, 33, 0, "Drums"),
                List.of(0x80, 60, 0, "Drums")), events);

        // The port is fetched before cancel, because cancel empties openDevices and port() would
        // then find nothing.
        MidiReceiver port = port(5);
        stream("midi").onCancel();
        port.send(new byte[]{(byte) 0x90, 1, 2}, 0, 3);
        idle();
        // After the six messages only device lists follow, each one shorter than the last and
        // ending empty; the note sent after cancel never appears.
        assertEquals(List.of(devices("MIDI 3", "Drums"), devices("Drums"), devices()), events.subList(6, events.size()));
        assertTrue(((MidiDeviceManager) activity.midiDevices.getValue()).openDevices.isEmpty());
    }

    @Test
    public void midiWithoutTheFeatureListsNoDevices() {
        assertEquals(List.of(devices()), listen("midi"));
    }

    @Test
    public void controllersReportDevicesButtonsAndAxes() throws Exception {
        InputDevice.getDeviceIds();
        SparseArray<InputDevice> inputs = (SparseArray<InputDevice>) get(InputManagerGlobal.getInstance(),
                InputManagerGlobal.class, "mInputDevices");
        // Only the gamepad is reported; the keyboard with id 8 is left out of the devices map.
        inputs.put(7, new InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        inputs.put(8, new InputDevice.Builder().setId(8).setName("Keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        Map<String, Map<String, String>> list = Map.of("devices", Map.of("7", "Pad"));

        List<Object> events = listen("input_devices");
        assertEquals(List.of(list), events);

        // The move is consumed. Each axis maps as (v + 1) / 2 × 65535, so x 1 gives 65535, y -1
        // gives 0, and the four untouched axes give 32767.5.
        assertTrue(activity.dispatchGenericMotionEvent(motion(1f, -1f)));
        double[] moved = {65535, 0, 32767.5, 32767.5, 32767.5, 32767.5};
        // The move brings a second copy of the device list before the state event.
        assertEquals(List.of(list, list, state(moved, 0)), events);

        events.clear();
        // B alone sets bit 1 (2), adding A sets bit 0 (3), and releasing B leaves 1; the centring
        // move keeps the buttons at 1.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchGenericMotionEvent(motion(0f, 0f));
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD)));
        double[] centred = {32767.5, 32767.5, 32767.5, 32767.5, 32767.5, 32767.5};
        assertEquals(List.of(state(moved, 2), state(moved, 3), state(moved, 1), state(centred, 1)), events);

        events.clear();
        // BUTTON_1 and BUTTON_16 map to bits 15 and 30. Releasing BUTTON_1 clears bit 15, while A,
        // still held, keeps bit 0.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_16, InputDevice.SOURCE_GAMEPAD));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, InputDevice.SOURCE_GAMEPAD));
        assertEquals(List.of(state(centred, 1 | 1 << 15), state(centred, 1 | 1 << 15 | 1 << 30),
                state(centred, 1 | 1 << 30)), events);

        stream("input_devices").onCancel();
        activity.dispatchGenericMotionEvent(motion(1f, 1f));
        assertEquals(3, events.size());
    }

    static Map<String, Object> devices(String... names) {
        return Map.of("devices", List.of(names));
    }

    /**
     * Builds a USB MIDI device with no input ports and outputPorts output ports; the name is
     * stored under key, and nothing is stored when key is null.
     */
    static MidiDeviceInfo midiDevice(int id, int outputPorts, String key, String name) {
        Bundle properties = new Bundle();
        if (key != null) properties.putString(key, name);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0, outputPorts, new String[0], new String[outputPorts],
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    MidiReceiver port(int deviceId) throws Exception {
        MidiDeviceManager manager = (MidiDeviceManager) activity.midiDevices.getValue();
        // openDevices maps a device id to a ValuePair whose second value is the list of that
        // device's open output ports; this takes the first port.
        Object port = ((List<?>) ((ValuePair) manager.openDevices.get(deviceId)).second).get(0);
        return (MidiReceiver) get(port, MidiOutputPort.class, "mDispatcher");
    }

    void send(int deviceId, int... values) throws Exception {
        port(deviceId).send(bytes(values), 0, values.length);
    }

    static Map<String, Object> state(double[] axes, int buttons) {
        return Map.of("deviceId", 7, "axes", java.util.Arrays.stream(axes).boxed().toList(), "buttons", buttons);
    }

    static KeyEvent key(int action, int code, int source) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, code, 0, 0, 7, 0, 0, source);
    }

    static MotionEvent motion(float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
