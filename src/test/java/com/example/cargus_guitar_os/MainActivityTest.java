/*
 * Checks the activity provided by AppTestBase: it reports the audio devices held by the audio
 * shadow as maps keyed by id, name, type name and isUsb, and it has registered its method
 * handlers, hotplug stream handlers and the importer's listener by channel name.
 */
package com.example.cargus_guitar_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import app.midi.AudioChannelHandler;
import app.midi.HotplugStreamHandler;
import app.midi.ReceivedFileImporter;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startedActivityListsItsAudioDevicesByTypeName() throws Exception {
        audio().setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_USB_HEADSET, 9, "Interface", true)));

        List<?> devices = activity.listAudioDevices(2);

        // The type comes back as the name of the AudioDeviceInfo constant, here TYPE_USB_HEADSET,
        // so the map must match key for key.
        assertEquals(List.of(Map.of("id", 9, "name", "Interface", "type", "TYPE_USB_HEADSET", "isUsb", true)),
                devices);
    }

    @Test
    public void startRegistersEveryChannelAndTheImporterListener() {
        for (String name : new String[]{"usb_audio", "usb_direct"}) {
            assertTrue(activity.methodHandlers.get(PREFIX + name) instanceof AudioChannelHandler);
            // nope is not a method of either channel, so each handler answers notImplemented.
            assertEquals("notImplemented", answer(name, "nope"));
        }
        for (String name : new String[]{"usb_audio_events", "midi", "input_devices"}) {
            assertTrue(stream(name) instanceof HotplugStreamHandler);
        }
        // With no input device attached, the first event on listen carries an empty devices map.
        assertEquals(List.of(Map.of("devices", Map.of())), listen("input_devices"));
        assertEquals(activity.channel(activity.usbAudioChannelName),
                ((ReceivedFileImporter) activity.fileImporter.getValue()).listener);
    }
}
