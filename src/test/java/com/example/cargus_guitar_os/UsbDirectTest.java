package com.example.cargus_guitar_os;

import static devices.UsbAudioInterfaceShadow.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import app.midi.UsbEndpointDescriptor;
import devices.UsbAudioInterfaceShadow;
import midi.UsbInterfaceInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Config(shadows = {UsbAudioInterfaceShadow.class, UsbAudioInterfaceShadow.Host.class})
public class UsbDirectTest extends AppTestBase {
    // 48000 as three little-endian bytes, 128 + 187 * 256, the payload of a UAC1
    // sampling-frequency request.
    static final String RATE = "[128,187,0]";

    /** Capture interface 2 after playback interface 1, whose feedback IN endpoint must be passed over. */
    static final byte[] UAC1_DUPLEX = join(iface(0, 0), bytes(9, 36, 1, 0, 1, 9, 0, 1, 1),
            iface(1, 0), iface(1, 1), uac1Format(2, 3, 44100, 48000), endpoint(0x01, 0x05, 288, 1), endpoint(0x81, 0x11, 3, 1),
            iface(2, 0), iface(2, 1), uac1Format(2, 3, 48000), endpoint(0x82, 0x05, 288, 1));
    /** UAC2 by descriptor shapes alone: a clock source, a 16-byte general and 6-byte formats. */
    static final byte[] UAC2_DUPLEX = join(iface(0, 0), bytes(8, 36, 10, 5, 3, 7, 0, 0),
            iface(1, 0), iface(1, 1), bytes(16, 36, 1, 2, 0, 1, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0), bytes(6, 36, 2, 1, 3, 24),
            endpoint(0x81, 0x05, 288, 4),
            iface(2, 0), iface(2, 1), bytes(6, 36, 2, 1, 2, 16), endpoint(0x02, 0x05, 400, 4),
            iface(2, 2), bytes(6, 36, 2, 1, 3, 24), endpoint(0x02, 0x05, 300, 4));
    /** Input only, with a feature unit: master mute, volume on channels 1 and 2. */
    static final byte[] CUVAVE = join(iface(0, 0), bytes(10, 36, 6, 5, 1, 1, 0x01, 0x02, 0x02, 0),
            iface(1, 0), iface(1, 1), uac1Format(2, 3, 48000), endpoint(0x81, 0x05, 288, 4));

    UsbManager usbManager;

    @Before
    public void noDevices() {
        // "usb" is Context.USB_SERVICE; each test starts with an empty descriptor set in the
        // shadow.
        usbManager = (UsbManager) activity.getSystemService("usb");
        UsbAudioInterfaceShadow.reset(new byte[0]);
    }

    @Test
    public void findDeviceFollowsTheRuleOrder() {
        // With no device attached, findDevice answers null rather than an error.
        assertNull(answer("usb_direct", "findDevice"));
        attach(device("a", 1177, 1), true);
        UsbDevice stereo = device("b", 4661, 1);
        attach(stereo, true);
        UsbDevice cuvave = device("c", 0x301A, 1);
        attach(cuvave, true);

        // Vendor 0x301A wins over both others and is reported as CUVAVE, input only, although its
        // product name is Interface.
        assertEquals(Map.of("name", "CUVAVE", "vendorId", 0x301A, "productId", 7, "inputOnly", true),
                answer("usb_direct", "findDevice"));
        shadowOf(usbManager).removeUsbDevice(cuvave);
        // Without it, vendor 4661 wins over 1177 when both are class 1.
        assertEquals(Map.of("name", "Interface", "vendorId", 4661, "productId", 7, "inputOnly", false),
                answer("usb_direct", "findDevice"));
        // A class 255 device from vendor 1177 then outranks the class 1 device from 4661.
        attach(device("d", 1177, 255), true);
        assertEquals(1177, ((Map<?, ?>) answer("usb_direct", "findDevice")).get("vendorId"));
    }

    @Test
    public void openUac1DuplexSetsTheRateOnEachEndpointAddress() throws Exception {
        attach(device("a", 1177, 255), true);
        UsbAudioInterfaceShadow.reset(UAC1_DUPLEX);

        // The expected packetsPerSecond values, 8000 here for interval 1 and 1000 in the UAC2 test
        // for interval 4, match 8000 >> (interval - 1).
        assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("fd", 42), Map.entry("inEp", 0x82), Map.entry("inMax", 288),
                Map.entry("outEp", 0x01), Map.entry("outMax", 288), Map.entry("channels", 2), Map.entry("bytes", 3),
                Map.entry("rate", 48000), Map.entry("packetsPerSecond", 8000), Map.entry("name", "Interface"),
                Map.entry("packetsPerUrb", 16), Map.entry("outUrbs", 3), Map.entry("targetMs", 4),
                Map.entry("guitarChannels", 32))), new TreeMap<>((Map<?, ?>) open()));
        // The rate goes to each endpoint address (type 0x22, a class request to an endpoint;
        // SET_CUR 1; control 0x100), once before and once after both interfaces move from
        // zero-bandwidth alt 0 to alt 1, the input interface 2 ahead of the output interface 1.
        assertEquals(List.of("claim 0", "claim 1", "claim 2", "control 0x22 1 0x100 0x82 " + RATE,
                "control 0x22 1 0x100 0x1 " + RATE, "alt 2/0", "alt 1/0", "alt 2/1", "alt 1/1",
                "control 0x22 1 0x100 0x82 " + RATE, "control 0x22 1 0x100 0x1 " + RATE), requests);
        // The window keeps the screen on while the stream is open; close clears the flag.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn());

        assertNull(answer("usb_direct", "close"));
        // The eleven open requests come first; close returns input then output to alt 0 before
        // closing the connection.
        assertEquals(List.of("alt 2/0", "alt 1/0", "close"), requests.subList(11, 14));
        assertEquals(0, keepScreenOn());
    }

    @Test
    public void openUac2SetsTheRateOnTheClockAndMatchesTheOutputFormat() throws Exception {
        attach(device("a", 5015, 1), true);
        UsbAudioInterfaceShadow.reset(UAC2_DUPLEX);

        Map<?, ?> stream = (Map<?, ?>) open();

        // Output alt 2 with 300-byte packets is chosen over alt 1's 400 because only it matches
        // the input's 3 bytes per sample.
        assertEquals(List.of(0x81, 0x02, 300, 2, 3, 1000, 8, 5, 2), List.of(stream.get("inEp"), stream.get("outEp"),
                stream.get("outMax"), stream.get("channels"), stream.get("bytes"), stream.get("packetsPerSecond"),
                stream.get("packetsPerUrb"), stream.get("outUrbs"), stream.get("targetMs")));
        // UAC2 sets the rate once, as four bytes, on clock 5 through interface 0 (type 0x21, a
        // class request to an interface) instead of per endpoint; input interface 1 comes first
        // here.
        assertEquals(List.of("claim 0", "claim 1", "claim 2", "control 0x21 1 0x100 0x500 [128,187,0,0]",
                "alt 1/0", "alt 2/0", "alt 1/1", "alt 2/2"), requests);
    }

    @Test
    public void openCuvaveUnmutesSetsVolumesAndFollowsTheOutput() throws Exception {
        // The speaker, id 3, is the current output, so the stream reports it as outDeviceId with
        // its Portuguese name.
        audio().setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 3, "S", true)));
        attach(device("c", 0x301A, 1), true);
        UsbAudioInterfaceShadow.reset(CUVAVE);
        // Ranges in 1/256 dB: channel 1 runs from -10240 (0xD800, bytes 0, 216) to -2560 (0xF600,
        // bytes 0, 246); channel 2 runs from -1024 (0, 252) to -512 (0, 254).
        UsbAudioInterfaceShadow.volumeRanges.put(1, new short[]{-40 * 256, -10 * 256});
        UsbAudioInterfaceShadow.volumeRanges.put(2, new short[]{-1024, -512});

        Map<?, ?> stream = (Map<?, ?>) open();

        assertEquals(List.of(0x81, 0, 2, 3, "CUVAVE", true, 4, 3, "alto-falante"), List.of(stream.get("inEp"),
                stream.get("outEp"), stream.get("channels"), stream.get("bytes"), stream.get("name"),
                stream.get("inputOnly"), stream.get("inInterval"), stream.get("outDeviceId"), stream.get("outName")));
        // After the rate, mute is cleared with [0]; then for each channel the minimum (GET_MIN
        // 130) and maximum (GET_MAX 131) volume are read with type 0xa1, and the maximum is
        // written back with SET_CUR.
        assertEquals(List.of("claim 0", "claim 1", "claim 2", "control 0x22 1 0x100 0x81 " + RATE, "alt 1/0", "alt 1/1",
                "control 0x22 1 0x100 0x81 " + RATE, "control 0x21 1 0x100 0x500 [0]",
                "control 0xa1 130 0x201 0x500 [0,216]", "control 0xa1 131 0x201 0x500 [0,246]",
                "control 0x21 1 0x201 0x500 [0,246]",
                "control 0xa1 130 0x202 0x500 [0,252]", "control 0xa1 131 0x202 0x500 [0,254]",
                "control 0x21 1 0x202 0x500 [0,254]"), requests);

        // The wired headphones take over from the speaker and are reported once as outputChanged;
        // the USB output added next changes neither the call list nor outputId 11.
        audio().addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 11, "H", true), true);
        idle();
        audio().addOutputDevice(device(AudioDeviceInfo.TYPE_USB_DEVICE, 12, "U", true), true);
        idle();
        List<Object[]> calls = activity.channel(activity.usbDirectChannelName).calls;
        assertEquals(1, calls.size());
        assertEquals(List.of("outputChanged", "fone"), List.of(calls.get(0)));
        assertEquals(11, activity.usbDirectAudio().outputId);

        assertNull(answer("usb_direct", "close"));
        // An input-only stream resets just interface 1 on close.
        assertEquals(List.of("alt 1/0", "close"), requests.subList(requests.size() - 2, requests.size()));
    }

    @Test
    public void openAsksForPermissionFirst() throws Exception {
        UsbDevice device = device("c", 0x301A, 1);
        attach(device, false);
        UsbAudioInterfaceShadow.reset(CUVAVE);

        // Without permission, open answers only after the permission broadcast, here with the
        // refusal text.
        Reply refused = call("usb_direct", "open");
        answerPermission(false);
        assertEquals(List.of("error USB: permiss\u00e3o USB negada"), refused.answers);

        // A second open asks again; once it is granted the reply can arrive after a delay, hence
        // await.
        Reply granted = call("usb_direct", "open");
        answerPermission(true);
        assertEquals("CUVAVE", ((Map<?, ?>) await(granted)).get("name"));
    }

    @Test
    public void openErrors() throws Exception {
        // No device at all, then a descriptor set with no isochronous IN endpoint.
        assertEquals("error USB: interface n\u00e3o encontrada", answer("usb_direct", "open"));
        attach(device("c", 0x301A, 1), true);
        UsbAudioInterfaceShadow.reset(iface(0, 0));
        assertEquals("error USB: sem endpoint is\u00f3crono de entrada", open());
        // Null descriptors surface as the exception's simple name at the start of the error text.
        UsbAudioInterfaceShadow.reset(null);
        assertTrue(((String) open()).startsWith("error USB: NullPointerException: "));
        UsbAudioInterfaceShadow.reset(CUVAVE);
        UsbAudioInterfaceShadow.refuseOpen = true;
        assertEquals("error USB: openDevice falhou", open());

        // Swaps the CUVAVE device for one that needs both an IN and an OUT isochronous endpoint,
        // so an input alone fails.
        shadowOf(usbManager).removeUsbDevice(usbManager.getDeviceList().values().iterator().next());
        attach(device("a", 1177, 255), true);
        UsbAudioInterfaceShadow.reset(join(iface(1, 1), uac1Format(2, 3, 48000), endpoint(0x81, 0x05, 288, 1)));
        assertEquals("error USB: sem endpoints is\u00f3cronos de entrada/sa\u00edda", open());
        // Both endpoints exist, but the format lists only 44100.
        UsbAudioInterfaceShadow.reset(join(iface(1, 1), uac1Format(2, 3, 44100), endpoint(0x81, 0x05, 288, 1),
                iface(2, 1), endpoint(0x02, 0x05, 288, 1)));
        assertEquals("error USB: interface sem 48 kHz", open());
    }

    @Test
    public void powerSaveIsThePlatformState() {
        // powerSave mirrors PowerManager.isPowerSaveMode, false until the shadow sets it.
        assertEquals(false, answer("usb_direct", "powerSave"));
        shadowOf((PowerManager) activity.getSystemService("power")).setIsPowerSaveMode(true);
        assertEquals(true, answer("usb_direct", "powerSave"));
    }

    @Test
    public void interfaceSelectionRules() {
        UsbInterfaceInfo slow = info(1, 100, uac1Format(2, 3, 44100));
        UsbInterfaceInfo wide = info(2, 300, uac1Format(2, 3, 48000));
        UsbInterfaceInfo narrow = info(3, 200, uac1Format(2, 3, 48000));
        // Among 48 kHz interfaces the larger packet, 300 over 200, wins; slow has only 44100.
        assertSame(wide, UsbDirectAudio.selectInterface(list(slow, wide, narrow), null, true));
        // With no 48 kHz candidate, the 301-byte interface loses to the 100-byte one.
        assertSame(slow, UsbDirectAudio.selectInterface(list(info(8, 301, uac1Format(2, 3, 44100)), slow), null, true));
        UsbInterfaceInfo fed432 = info(9, 432, uac1Format(2, 3, 44100));
        UsbInterfaceInfo fed288 = info(10, 288, uac1Format(2, 3, 44100));
        // A feedback IN endpoint (0x11) is inserted first in each, so the selector has to look
        // past it to the data endpoint; 288 then wins over 432.
        for (UsbInterfaceInfo fed : list(fed432, fed288)) fed.endpoints.add(0, new UsbEndpointDescriptor(0x81, 0x11, 4, 1));
        assertSame(fed288, UsbDirectAudio.selectInterface(list(fed432, fed288), null, true));

        UsbInterfaceInfo big16 = info(4, 400, bytes(6, 36, 2, 1, 2, 16));
        UsbInterfaceInfo small24 = info(5, 200, bytes(6, 36, 2, 1, 3, 24));
        UsbInterfaceInfo big24 = info(6, 300, bytes(6, 36, 2, 1, 3, 24));
        // slow24's format appends a four-byte rate, 0x44 + 0xAC * 256 = 44100.
        UsbInterfaceInfo slow24 = info(7, 500, bytes(10, 36, 2, 1, 3, 24, 0x44, 0xAC, 0, 0));
        // With false and null, the 400-byte 16-bit big16 wins over both 24-bit interfaces.
        assertSame(big16, UsbDirectAudio.selectInterfaceWithFormat(list(small24, big16, big24), false, null, true, null));
        // With true and 3, big16 and slow24 both lose, the latter despite its 500-byte packets,
        // and big24 wins over small24.
        assertSame(big24, UsbDirectAudio.selectInterfaceWithFormat(list(small24, big16, big24, slow24), true, null, true, 3));
    }

    static UsbInterfaceInfo info(int number, int maxPacket, byte[] format) {
        // Each helper interface holds the given format descriptor and one asynchronous isochronous
        // IN endpoint 0x81 with interval 1.
        UsbInterfaceInfo info = new UsbInterfaceInfo(number, 1, 1, 2, 0);
        info.descriptors.add(format);
        info.endpoints.add(new UsbEndpointDescriptor(0x81, 0x05, maxPacket, 1));
        return info;
    }

    static ArrayList<UsbInterfaceInfo> list(UsbInterfaceInfo... infos) {
        return new ArrayList<>(List.of(infos));
    }

    Object open() throws InterruptedException {
        return await(call("usb_direct", "open"));
    }

    static Object await(Reply reply) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so
        // posted replies get delivered; exactly one answer must arrive.
        for (int i = 0; i < 500 && reply.answers.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, reply.answers.size());
        return reply.answers.get(0);
    }

    void answerPermission(boolean granted) {
        // The action has to match the one the app listens for; setPackage makes the broadcast
        // explicit, and idle() runs the receiver.
        activity.sendBroadcast(new Intent("com.example.cargus_guitar_os.USB_DIRECT_PERMISSION")
                .setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    int keepScreenOn() {
        // Yields FLAG_KEEP_SCREEN_ON while it is set and 0 otherwise.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    void attach(UsbDevice device, boolean permission) {
        // With permission false the manager reports no permission for the device, which sends open
        // down the request path.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    }

    /** A device named "Interface", product 7, with interfaces 0, 1 (alt 0, 1) and 2 (alt 0, 1, 2) of one class. */
    static UsbDevice device(String name, int vendorId, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        List<UsbInterface> interfaces = new ArrayList<>();
        // Class 1 is the USB audio class and 255 the vendor-specific class, the two values the
        // tests pass.
        for (int[] idAlt : new int[][]{{0, 0}, {1, 0}, {1, 1}, {2, 0}, {2, 1}, {2, 2}}) {
            interfaces.add(new UsbInterface(idAlt[0], idAlt[1], null, interfaceClass, 2, 0));
        }
        configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        return new UsbDevice.Builder(name, vendorId, 7, 0, 0, 0, "maker", "Interface", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    static byte[] iface(int number, int alternateSetting) {
        // Standard interface descriptor (length 9, type 4) with no endpoints, class 1, subclass 1
        // (control) for interface 0 and 2 (streaming) for the rest.
        return bytes(9, 4, number, alternateSetting, 0, 1, number == 0 ? 1 : 2, 0, 0);
    }

    static byte[] endpoint(int address, int attributes, int maxPacket, int interval) {
        // Endpoint descriptor (length 7, type 5) with wMaxPacketSize little-endian: 288 gives
        // bytes 32, 1.
        return bytes(7, 5, address, attributes, maxPacket & 255, maxPacket >> 8, interval);
    }

    static byte[] uac1Format(int channels, int bytesPerSample, int... rates) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes(8 + 3 * rates.length, 36, 2, 1, channels, bytesPerSample, 8 * bytesPerSample, rates.length));
        // Each rate as three little-endian bytes: 44100 gives 68, 172, 0.
        for (int rate : rates) out.writeBytes(bytes(rate & 255, (rate >> 8) & 255, rate >> 16));
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
