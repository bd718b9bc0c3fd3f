/*
 * Answers platform channel method calls for audio setup, with the command set chosen by kind. Kind
 * 0 handles device identity, USB audio device ids, audio effect and mode status, input and output
 * device lists, and the record-audio permission. Any other kind drives the direct USB path through
 * activity.usbDirectAudio(): finding, opening and closing the interface and reading power-save
 * mode. Each matched call either answers result or leaves it with a later step. For "open" that
 * later step is UsbPermissionTask and, when permission is missing, UsbPermissionReceiver, so the
 * answer can arrive after this method returns.
 */
package app.midi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import app.util.ArrayJoiner;
import app.util.MapFactory;
import callbacks.PendingResult;
import channels.MethodHandler;
import com.example.cargus_guitar_os.MainActivity;
import com.example.cargus_guitar_os.UsbDirectAudio;
import core.Pair;
import methods.MethodCall;
import methods.MethodResult;

import java.util.Map;
import java.util.Set;

public final class AudioChannelHandler implements MethodHandler {
    /**
     * Selects the command set in onMethodCall: 0 for the audio-device commands, any other value
     * for the direct USB commands.
     */
    public final int kind;
    public final MainActivity activity;

    public AudioChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Dispatches on kind and then on call.method. A name that no case matches breaks out of the
     * inner switch to notImplemented, and every matched case returns right after answering or
     * deferring result.
     */
    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 0:
                {
                    switch (call.method) {
                        case "getDeviceId":
                            result.success(Settings.Secure.getString(activity.getContentResolver(), "android_id"));
                            return;
                        case "getUsbAudioDeviceIds":
                            {
                                // usbTypeIds holds the AudioDeviceInfo type constants treated as
                                // USB audio. The raw Set's contains gets each int type boxed to
                                // Integer, so a match needs Integer values in the set.
                                Set usbAudioTypes = activity.usbTypeIds;
                                AudioManager manager = (AudioManager) activity.getSystemService("audio");
                                AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                                // Each id stays 0 when no listed device has a USB type. The found
                                // flags only feed the logs; the map sent back carries just the
                                // ids, so the caller sees 0 for not found.
                                boolean outputFound = false;
                                int outputDeviceId = 0;
                                for (AudioDeviceInfo info : outputs) {
                                    CharSequence productName = info.getProductName();
                                    String typeName = MainActivity.typeName(info.getType());
                                    int id = info.getId();
                                    // Every candidate is logged before the type test, so the log
                                    // shows all outputs even when none is selected.
                                    Log.i("CARGUS_USB_AUDIO",
                                            "OUTPUT candidate: name=" + productName + " type=" + typeName + " id=" + id);
                                    // The last USB audio device of the list wins.
                                    if (usbAudioTypes.contains(info.getType())) {
                                        outputDeviceId = info.getId();
                                        CharSequence selectedName = info.getProductName();
                                        String selectedType = MainActivity.typeName(info.getType());
                                        Log.i("CARGUS_USB_AUDIO",
                                                "OUTPUT selected (USB Audio): name=" + selectedName + " type=" + selectedType
                                                + " id=" + outputDeviceId);
                                        outputFound = true;
                                    }
                                }
                                // Inputs are scanned the same way as outputs, so the last matching
                                // entry in the returned order also sets inputDeviceId.
                                AudioDeviceInfo[] inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                                boolean inputFound = false;
                                int inputDeviceId = 0;
                                for (AudioDeviceInfo info : inputs) {
                                    CharSequence productName = info.getProductName();
                                    String typeName = MainActivity.typeName(info.getType());
                                    int id = info.getId();
                                    Log.i("CARGUS_USB_AUDIO",
                                            "INPUT candidate: name=" + productName + " type=" + typeName + " id=" + id);
                                    if (usbAudioTypes.contains(info.getType())) {
                                        inputDeviceId = info.getId();
                                        CharSequence selectedName = info.getProductName();
                                        String selectedType = MainActivity.typeName(info.getType());
                                        Log.i("CARGUS_USB_AUDIO",
                                                "INPUT selected (USB Audio): name=" + selectedName + " type=" + selectedType
                                                + " id=" + inputDeviceId);
                                        inputFound = true;
                                    }
                                }
                                // The warning lists each seen device's type through
                                // AudioDeviceMapper kind 0, which maps an AudioDeviceInfo to
                                // MainActivity.typeName of its type.
                                if (!outputFound) {
                                    Log.w("CARGUS_USB_AUDIO",
                                            "CARGUS USB: USB AUDIO NOT FOUND (OUTPUT) \u2014 " + outputs.length
                                            + " dispositivo(s) de saida encontrados, nenhum do tipo USB Audio. Tipos vistos: "
                                            + ArrayJoiner.joinToString(outputs, new AudioDeviceMapper(activity, 0)));
                                }
                                // Mapper kind 1 formats exactly like kind 0, so the input and
                                // output warnings list types the same way.
                                if (!inputFound) {
                                    Log.w("CARGUS_USB_AUDIO",
                                            "CARGUS USB: USB AUDIO NOT FOUND (INPUT) \u2014 " + inputs.length
                                            + " dispositivo(s) de entrada encontrados, nenhum do tipo USB Audio. Tipos vistos: "
                                            + ArrayJoiner.joinToString(inputs, new AudioDeviceMapper(activity, 1)));
                                }
                                Log.i("CARGUS_USB_AUDIO",
                                        "Result: outputDeviceId=" + outputDeviceId + " (found=" + outputFound
                                        + ") inputDeviceId=" + inputDeviceId + " (found=" + inputFound + ")");
                                // The answer is a two-entry map. For example, one USB output with
                                // id 12 and no USB input give outputDeviceId=12 and
                                // inputDeviceId=0.
                                Pair[] pairs = new Pair[2];
                                pairs[0] = new Pair("outputDeviceId", outputDeviceId);
                                pairs[1] = new Pair("inputDeviceId", inputDeviceId);
                                result.success(MapFactory.pairsToMap(pairs));
                                return;
                            }
                        case "checkAudioEffectsAvailability":
                            {
                                AudioManager manager = (AudioManager) activity.getSystemService("audio");
                                // The keys are the int mode constants boxed to Integer, so the
                                // lookup below with the boxed getMode() value can match them.
                                Pair[] modePairs = new Pair[4];
                                modePairs[0] = new Pair(AudioManager.MODE_NORMAL, "MODE_NORMAL");
                                modePairs[1] = new Pair(AudioManager.MODE_RINGTONE, "MODE_RINGTONE");
                                modePairs[2] = new Pair(AudioManager.MODE_IN_CALL, "MODE_IN_CALL");
                                modePairs[3] = new Pair(AudioManager.MODE_IN_COMMUNICATION, "MODE_IN_COMMUNICATION");
                                Map modeNames = MapFactory.pairsToMap(modePairs);
                                // The three isAvailable calls report whether the platform offers
                                // each effect at all; no effect instance is created here.
                                Pair aec = new Pair("aecAvailable", AcousticEchoCanceler.isAvailable());
                                Pair ns = new Pair("nsAvailable", NoiseSuppressor.isAvailable());
                                Pair agc = new Pair("agcAvailable", AutomaticGainControl.isAvailable());
                                // A mode outside these four, for example 7, has no entry and is
                                // reported as UNKNOWN_7.
                                String modeName = (String) modeNames.get(manager.getMode());
                                String audioMode = modeName == null
                                        ? "UNKNOWN_" + manager.getMode()
                                        : modeName;
                                // The answer map has five entries: the three effect flags, the
                                // mode name and whether speakerphone is on.
                                Pair[] pairs = new Pair[5];
                                pairs[0] = aec;
                                pairs[1] = ns;
                                pairs[2] = agc;
                                pairs[3] = new Pair("audioMode", audioMode);
                                pairs[4] = new Pair("isSpeakerphoneOn", manager.isSpeakerphoneOn());
                                result.success(MapFactory.pairsToMap(pairs));
                                return;
                            }
                        case "listInputDevices":
                            // activity.listAudioDevices builds the answer. The flag selects inputs
                            // here and outputs in listOutputDevices.
                            result.success(activity.listAudioDevices(AudioManager.GET_DEVICES_INPUTS));
                            return;
                        case "ensureRecordPermission":
                            {
                                // When it is granted, the caller is answered at once and no
                                // dialog is shown.
                                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                                    result.success(Boolean.TRUE);
                                    return;
                                }
                                // A request is already in flight: chain this result onto it instead of asking again.
                                MethodResult prior = activity.pendingPermissionCallback;
                                if (prior != null) {
                                    // The stored callback becomes one that holds both the earlier
                                    // callback and this result, and no second permission request
                                    // is made.
                                    activity.pendingPermissionCallback = new MethodResult(prior, result);
                                    return;
                                }
                                // From here result is left pending in pendingPermissionCallback
                                // and this method never answers it. The request code passed next
                                // identifies the request when the permission answer comes back.
                                activity.pendingPermissionCallback = result;
                                activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"},
                                        activity.permissionRequestCode);
                                return;
                            }
                        case "listOutputDevices":
                            result.success(activity.listAudioDevices(AudioManager.GET_DEVICES_OUTPUTS));
                            return;
                        default:
                            break;
                    }
                    result.notImplemented();
                    return;
                }
            default:
                {
                    // map stays null unless a device is found, so findDevice answers success with
                    // null when nothing matching is attached.
                    String method = call.method;
                    Map map = null;
                    switch (method) {
                        case "findDevice":
                            {
                                UsbDevice device = activity.usbDirectAudio().findDevice();
                                if (device != null) {
                                    String name;
                                    // Devices accepted by UsbDirectAudio.isCuvaveClass get the
                                    // fixed name CUVAVE. Other devices use their product name, or
                                    // USB when the device reports none.
                                    if (UsbDirectAudio.isCuvaveClass(device)) {
                                        name = "CUVAVE";
                                    } else {
                                        name = device.getProductName();
                                        if (name == null) {
                                            name = "USB";
                                        }
                                    }
                                    // inputOnly repeats the isCuvaveClass test, so it is true
                                    // exactly when the name is CUVAVE.
                                    Pair[] pairs = new Pair[4];
                                    pairs[0] = new Pair("name", name);
                                    pairs[1] = new Pair("vendorId", device.getVendorId());
                                    pairs[2] = new Pair("productId", device.getProductId());
                                    pairs[3] = new Pair("inputOnly", UsbDirectAudio.isCuvaveClass(device));
                                    map = MapFactory.pairsToMap(pairs);
                                }
                                result.success(map);
                                return;
                            }
                        case "open":
                            {
                                UsbDirectAudio usb = activity.usbDirectAudio();
                                // PendingResult wraps result so it can be completed either by the
                                // missing-device path here or later by the open task.
                                PendingResult pending = new PendingResult(result, 1);
                                Activity host = usb.activity;
                                // Any earlier session is closed before the device is looked up
                                // again, so a repeated open starts from a closed state.
                                usb.close();
                                UsbDevice device = usb.findDevice();
                                if (device == null) {
                                    // Completing with a null value and a message reports failure.
                                    // The Portuguese text means interface not found.
                                    pending.complete(null, "interface n\u00e3o encontrada");
                                    return;
                                }
                                UsbManager manager = (UsbManager) usb.activity.getSystemService("usb");
                                // Kind 0 of UsbPermissionTask starts a new thread running
                                // UsbOpenTask. That task opens the interfaces and posts the
                                // outcome back to pending through the UsbDirectAudio handler.
                                UsbPermissionTask openTask = new UsbPermissionTask(usb, manager, device, pending, 0);
                                // When permission is already held, the open starts at once and no
                                // receiver is registered.
                                if (manager.hasPermission(device)) {
                                    openTask.invoke();
                                    return;
                                }
                                // The receiver is given the open task and pending, for use when
                                // the permission broadcast arrives.
                                UsbPermissionReceiver receiver = new UsbPermissionReceiver(usb, manager, device, openTask, pending);
                                // This action string must equal the one in the broadcast Intent
                                // below, or the permission answer never reaches the receiver.
                                IntentFilter filter = new IntentFilter("com.example.cargus_guitar_os.USB_DIRECT_PERMISSION");
                                // On API 33 and later the flag form is used, and
                                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
                                // app and the system.
                                if (Build.VERSION.SDK_INT >= 33) {
                                    host.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    host.registerReceiver(receiver, filter);
                                }
                                // FLAG_MUTABLE lets the system add the device and grant extras
                                // to the broadcast. setPackage keeps the intent inside this app.
                                manager.requestPermission(device,
                                        PendingIntent.getBroadcast(host, 0,
                                        new Intent("com.example.cargus_guitar_os.USB_DIRECT_PERMISSION")
                                        .setPackage(host.getPackageName()), PendingIntent.FLAG_MUTABLE));
                                // Returns with result still pending.
                                return;
                            }
                        case "close":
                            activity.usbDirectAudio().close();
                            // close answers null once the UsbDirectAudio close call has returned.
                            result.success(null);
                            return;
                        case "powerSave":
                            {
                                // PowerManager is taken from the UsbDirectAudio's activity. The
                                // answer is true while the device is in power-save mode.
                                PowerManager powerManager =
                                        (PowerManager) activity.usbDirectAudio().activity.getSystemService("power");
                                result.success(powerManager.isPowerSaveMode());
                                return;
                            }
                        default:
                            break;
                    }
                    result.notImplemented();
                    return;
                }
        }
    }
}
