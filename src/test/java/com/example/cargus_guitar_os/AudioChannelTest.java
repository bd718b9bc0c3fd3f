/*
 * Tests the usb_audio method channel. The cases cover the Android id, which devices count as the
 * USB input and output, effect availability together with the audio mode name, and device lists
 * with their log lines. They also cover the record permission flow and capability logging. Each
 * test sets shadow state, calls through answer or call, and compares the result with a literal
 * expected value.
 */
package com.example.cargus_guitar_os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioProfile;
import android.media.audiofx.AudioEffect;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

public class AudioChannelTest extends AppTestBase {
    @Test
    public void getDeviceIdIsTheAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2");
        assertEquals("a1b2", answer("usb_audio", "getDeviceId"));
    }

    @Test
    public void usbAudioDeviceIdsTakeTheLastUsbDeviceOrZero() throws Exception {
        // Two USB outputs are listed: the last one, the accessory with id 6, wins over id 4, and
        // the built-in speaker is ignored.
        audio().setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_USB_DEVICE, 4, "A", true),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1, "S", true),
                device(AudioDeviceInfo.TYPE_USB_ACCESSORY, 6, "B", true)));
        // The only input is a built-in mic, so there is no USB input and its id falls back to 0.
        audio().setInputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 2, "M", false)));

        assertEquals(Map.of("outputDeviceId", 6, "inputDeviceId", 0), answer("usb_audio", "getUsbAudioDeviceIds"));
    }

    @Test
    public void audioEffectsAvailabilityAndMode() {
        // Only an echo canceller is registered, so noise suppression and gain control must come
        // out unavailable.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                AudioEffect.EFFECT_TYPE_AEC.toString(), "", "aec", "test"));
        AudioManager manager = (AudioManager) activity.getSystemService("audio");
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        manager.setSpeakerphoneOn(true);

        assertEquals(Map.of("aecAvailable", true, "nsAvailable", false, "agcAvailable", false,
                        "audioMode", "MODE_IN_COMMUNICATION", "isSpeakerphoneOn", true),
                answer("usb_audio", "checkAudioEffectsAvailability"));

        // A mode value without a name comes back as UNKNOWN_ plus the number, here UNKNOWN_5.
        manager.setMode(5);
        assertEquals("UNKNOWN_5", ((Map<?, ?>) answer("usb_audio", "checkAudioEffectsAvailability")).get("audioMode"));
    }

    @Test
    public void deviceListsFallBackToTheTypeNameAndAreLogged() throws Exception {
        audio().setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_USB_HEADSET, 9, "Interface", true)));
        // The product name is a single space, so it counts as blank and the type name takes its
        // place.
        audio().setInputDevices(List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3, " ", false)));

        assertEquals(List.of(Map.of("id", 9, "name", "Interface", "type", "TYPE_USB_HEADSET", "isUsb", true)),
                answer("usb_audio", "listOutputDevices"));
        assertEquals(List.of(Map.of("id", 3, "name", "TYPE_WIRED_HEADSET", "type", "TYPE_WIRED_HEADSET", "isUsb", false)),
                answer("usb_audio", "listInputDevices"));
        // Input listing logs with direction=1, and the line shows the substituted name.
        assertTrue(ShadowLog.getLogsForTag("CARGUS_AUDIO_DEVICES").stream().anyMatch(log -> log.msg.equals(
                "listAudioDevices(direction=1) -> id=3 name=TYPE_WIRED_HEADSET type=TYPE_WIRED_HEADSET")));
    }

    @Test
    public void recordPermissionGrantedAnswersAtOnce() {
        // With the permission already held, the call answers true once, without a pending request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, answer("usb_audio", "ensureRecordPermission"));
    }

    @Test
    public void recordPermissionRequestAnswersEveryWaitingCallerOnce() {
        // Both calls stay unanswered, and the request they trigger uses code 7301.
        Reply first = call("usb_audio", "ensureRecordPermission");
        Reply second = call("usb_audio", "ensureRecordPermission");
        assertEquals(7301, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // A result for another request code is ignored and answers nobody.
        activity.onRequestPermissionsResult(1, permissions, granted);
        assertEquals(List.of(), first.answers);

        activity.onRequestPermissionsResult(7301, permissions, granted);
        // A repeated result does not answer the callers again; each of them sees true exactly
        // once.
        activity.onRequestPermissionsResult(7301, permissions, granted);
        assertEquals(List.of(true), first.answers);
        assertEquals(List.of(true), second.answers);

        Reply third = call("usb_audio", "ensureRecordPermission");
        // An empty grant array, as Android sends when the request is interrupted, answers false.
        activity.onRequestPermissionsResult(7301, permissions, new int[0]);
        assertEquals(List.of(false), third.answers);
    }

    @Test
    public void deviceCapabilitiesAreLoggedOnSdk35() throws Exception {
        AudioDeviceInfo info = device(AudioDeviceInfo.TYPE_USB_DEVICE, 7, "Interface", true);
        Object port = get(info, AudioDeviceInfo.class, "mPort");
        // Gives every capability array one value: 48000 for the sampling rates and 2 for the rest;
        // the expected lines show format 2 as PCM_16BIT.
        for (String arrays : new String[]{"mChannelMasks", "mChannelIndexMasks", "mSamplingRates", "mFormats"}) {
            set(port, AudioPort.class, arrays, new int[]{arrays.equals("mSamplingRates") ? 48000 : 2});
        }
        set(port, AudioPort.class, "mDescriptors", List.of());
        set(port, AudioPort.class, "mProfiles", List.of(new AudioProfile(2, new int[]{48000}, new int[]{12}, new int[0], 0)));
        set(port, "mEncapsulationModes", new int[0]);
        set(port, "mEncapsulationMetadataTypes", new int[0]);

        MainActivity.logDeviceCapabilities(activity, info, "out");

        List<String> lines = ShadowLog.getLogsForTag("CARGUS_USB_CAPS").stream().map(log -> log.msg).toList();
        // containsAll tolerates other log lines, and the failure message lists every line that was
        // logged.
        assertTrue(lines.toString(), lines.containsAll(List.of("out sampleRates=48000", "out encodings=PCM_16BIT",
                "out profile[0] format=PCM_16BIT sampleRates=48000 channelMasks=12 channelIndexMasks= encapsulationType=0")));
    }
}
