/*
 * Finds one supported USB audio device, opens it and hands a parameter map to a native audio
 * engine. `findDevice` picks the device. `openInterfaces` walks the raw USB descriptors, claims
 * every interface, picks input and output streaming interfaces, sets 48 kHz and the alternate
 * settings, then stores `connection`, `stream` and `listener` and returns the map with a null
 * error. On failure it returns a null map with a message. While a connection is open,
 * `onAudioDevicesChanged` tracks the phone's preferred output and pushes its id to native code
 * through `nativeSetOutput`. `close` undoes the state `openInterfaces` stored and posts a
 * `SustainedModeTask` with `false`.
 */
package com.example.cargus_guitar_os;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import app.midi.AudioDeviceListener;
import app.midi.AudioDeviceMapper;
import app.midi.ComponentFactory;
import app.midi.SustainedModeTask;
import app.midi.UsbClaimTask;
import app.midi.UsbEndpointDescriptor;
import app.midi.UsbEventReceiver;
import midi.UsbInterfaceInfo;
import app.midi.UsbPermissionTask;

import functions.Supplier;

public final class UsbDirectAudio {
    /**
     * Id sent for "no output device", and the zero used for absent endpoint values in the returned
     * map.
     */
    public static final int NONE = 0;

    static { System.loadLibrary("cargus_engine"); }

    /**
     * Used to reach the USB and audio system services.
     */
    public final Activity activity;
    public final ComponentFactory components;
    public final AudioDeviceMapper mapper;
    /**
     * Bound to the main looper, so posted tasks and the registered audio-device callback run on
     * the main thread.
     */
    public final Handler handler;
    public final UsbEventReceiver hotplugReceiver;
    public boolean hotplugReceiverRegistered;

    /**
     * Set only after `openInterfaces` finishes setup; null means nothing is open, and
     * `onAudioDevicesChanged` then does nothing.
     */
    public UsbDeviceConnection connection;
    /**
     * Built from the open connection in `openInterfaces`; `close` invokes it once and clears it.
     */
    public Supplier stream;
    public boolean running;
    /**
     * Last output device id pushed to native code; `onAudioDevicesChanged` compares new ids
     * against it so repeated callbacks with the same device are ignored.
     */
    public int outputId;
    /**
     * Currently registered audio-device callback; any previous one is unregistered before a new
     * one is stored.
     */
    public AudioDeviceListener listener;

    public UsbDirectAudio(Activity activity, ComponentFactory components, AudioDeviceMapper mapper) {
        this.activity = activity;
        this.components = components;
        this.mapper = mapper;
        this.handler = new Handler(Looper.getMainLooper());
        this.hotplugReceiver = new UsbEventReceiver(this);
    }

    /**
     * Implemented in the library loaded by the static block, which must load before the first
     * call.
     */
    private final native void nativeSetOutput(int deviceId);

    /**
     * Tears down in a set order: it unregisters the callback, invokes the stream before closing
     * the connection that stream was created with, then closes the connection. Each field is
     * nulled so a second call skips it.
     */
    public final void close() {
        Object svc = activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = (AudioManager) svc;
        AudioDeviceListener l = listener;
        if (l != null) am.unregisterAudioDeviceCallback(l);
        listener = null;
        Supplier s = stream;
        if (s != null) s.invoke();
        stream = null;
        UsbDeviceConnection c = connection;
        if (c != null) c.close();
        connection = null;
        handler.post(new SustainedModeTask(this, false, 0));
    }

    /**
     * Tries four rules in fixed order and returns the first device matching the earliest rule, or
     * null. Example: with a vendor-5015 audio device and a vendor-0x301A audio device both
     * attached, the second rule wins and the 0x301A device is returned.
     */
    public final UsbDevice findDevice() {
        Object svc = activity.getSystemService(Context.USB_SERVICE);
        UsbManager mgr = (UsbManager) svc;
        // All four passes iterate this same collection.
        Iterable<UsbDevice> devices = mgr.getDeviceList().values();
        UsbDevice dev = null;
        // Devices of vendor 1177 are only taken when they expose no audio-class interface
        for (UsbDevice d : devices) {
            if (d.getVendorId() == 1177 && !isAudioClass(d)) { dev = d; break; }
        }
        if (dev == null) {
            for (UsbDevice d : devices) {
                if (isCuvaveClass(d)) { dev = d; break; }
            }
        }
        if (dev == null) {
            for (UsbDevice d : devices) {
                if (d.getVendorId() == 5015 && isAudioClass(d)) { dev = d; break; }
            }
        }
        if (dev == null) {
            for (UsbDevice d : devices) {
                if (d.getVendorId() == 4661 && isAudioClass(d)) { dev = d; break; }
            }
        }
        return dev;
    }

    public final AudioDeviceInfo findOutputDevice() {
        Object svc = activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager am = (AudioManager) svc;
        AudioDeviceInfo[] out = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Preference order: the first type in this list present among outputs wins, regardless of
        // the order `getDevices` reports them.
        int[] prefer = {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        };
        for (int t : prefer) {
            for (AudioDeviceInfo d : out) {
                if (d.getType() == t) return d;
            }
        }
        return null;
    }

    /**
     * Returns a pair of (parameter map, null) on success or (null, message) on failure. The device
     * must already be permitted, since `openDevice` returning null is treated as failure.
     */
    public final Pair<Map<String, Object>, String> openInterfaces(final UsbManager mgr, final UsbDevice dev) throws InterruptedException {
        UsbDeviceConnection conn = mgr.openDevice(dev);
        if (conn == null) return new Pair<Map<String, Object>, String>(null, "openDevice falhou");

        // Standard USB descriptor stream: each descriptor starts with its length byte followed by
        // its type byte.
        byte[] desc = conn.getRawDescriptors();
        ArrayList<UsbInterfaceInfo> lista = new ArrayList<UsbInterfaceInfo>();
        int pos = 0;
        while (pos + 1 < desc.length) {
            int tamanho = desc[pos] & 255;
            // Stops on a length below 2, which would loop forever, or on one running past the
            // buffer, so a truncated tail is ignored.
            if (tamanho < 2 || pos + tamanho > desc.length) break;
            byte[] d = Arrays.copyOfRange(desc, pos, pos + tamanho);
            int tipo = d[1] & 255;
            // Type 4 is an interface descriptor: bytes 2, 3, 5, 6 and 7 give interface number,
            // alternate setting, class, subclass and protocol. Each alternate setting becomes its
            // own entry.
            if (tipo == 4) {
                lista.add(new UsbInterfaceInfo(byteAt(d, 2), byteAt(d, 3), byteAt(d, 5), byteAt(d, 6), byteAt(d, 7)));
            } else if (tipo == 5) {
                UsbInterfaceInfo antiga = lista.isEmpty() ? null : lista.get(lista.size() - 1);
                if (antiga != null) antiga.endpoints.add(new UsbEndpointDescriptor(byteAt(d, 2), byteAt(d, 3), byteAt(d, 4) | (byteAt(d, 5) << 8), byteAt(d, 6)));
            } else if (tipo == 36 || tipo == 37) {
                UsbInterfaceInfo antiga = lista.isEmpty() ? null : lista.get(lista.size() - 1);
                if (antiga != null) antiga.descriptors.add(d);
            }
            pos += tamanho;
        }

        IntRange range = RangesKt.until(0, dev.getInterfaceCount());
        ArrayList<UsbInterface> ifaces = new ArrayList<UsbInterface>();
        for (int i : range) {
            ifaces.add(dev.getInterface(i));
        }
        // Android lists each alternate setting as a separate `UsbInterface` with the same id, so
        // ids are de-duplicated and each interface is claimed once, forcibly.
        HashSet<Integer> vistos = new HashSet<Integer>();
        ArrayList<UsbInterface> unicas = new ArrayList<UsbInterface>();
        for (UsbInterface x : ifaces) {
            boolean novo = vistos.add(x.getId());
            if (novo) unicas.add(x);
        }
        for (UsbInterface usbInterface : unicas) conn.claimInterface(usbInterface, true);

        // Both flags depend on vendor id plus an audio-class interface, matching the last two
        // rules in `findDevice`.
        boolean lowLatency = dev.getVendorId() == 5015 && isAudioClass(dev);
        boolean stereoGuitar = dev.getVendorId() == 4661 && isAudioClass(dev);

        // For the `stereoGuitar` case, input first tries the rate-checked, largest-packet choice
        // and falls back to the 48 kHz or smallest-packet rule.
        UsbInterfaceInfo entrada = stereoGuitar ? selectInterfaceWithFormat(lista, stereoGuitar, this, true, null) : null;
        if (entrada == null) entrada = selectInterface(lista, this, true);
        UsbInterfaceInfo saida;
        if (lowLatency || stereoGuitar) {
            // Byte 4 of the input's format descriptor is passed as a filter, so output is chosen
            // only among interfaces whose format descriptor has the same byte 4. If none matches,
            // the general rule applies.
            byte[] taxaEntrada = entrada != null ? findRateDescriptor(this, entrada) : null;
            Integer formatoDeEntrada = taxaEntrada != null ? byteAt(taxaEntrada, 4) : null;
            saida = selectInterfaceWithFormat(lista, stereoGuitar, this, false, formatoDeEntrada);
            if (saida == null) saida = selectInterface(lista, this, false);
        } else {
            saida = selectInterface(lista, this, false);
        }

        // This branch needs only an input interface; output is at most reset to alternate setting
        // 0 and never re-enabled, which is why the map reports `inputOnly`.
        if (isCuvaveClass(dev)) {
            UsbInterfaceInfo entCuvave = entrada;
            if (entCuvave == null) {
                conn.close();
                return new Pair<Map<String, Object>, String>(null, "sem endpoint isócrono de entrada");
            }
            int entNum = entCuvave.number;

            UsbEndpointDescriptor eEnt = null;
            for (UsbEndpointDescriptor ep : entCuvave.endpoints) {
                // Feedback endpoints (usage type 1) are skipped here and in every other input search.
                if (ep.isDirectionIn() && ep.isIsochronous() && ep.usageType() != 1) { eEnt = ep; break; }
            }
            if (eEnt == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");

            // Defaults of 1 channel and 2 bytes per sample apply unless a format-type descriptor
            // at least 8 bytes long is found. The last such descriptor wins, with channels at byte
            // 4 and subframe size at byte 5.
            int canais = 1;
            int bytesPorAmostra = 2;
            for (byte[] db : entCuvave.descriptors) {
                if (byteAt(db, 2) == 2 && db.length >= 8) {
                    canais = byteAt(db, 4);
                    bytesPorAmostra = byteAt(db, 5);
                }
            }

            // 48000 Hz as a 3-byte little-endian value
            byte[] pkt = {(byte) 0x80, (byte) 0xBB, 0};
            // Class request to an endpoint (0x22), SET_CUR (1), sampling frequency control
            // (0x100), addressed to the input endpoint.
            conn.controlTransfer(0x22, 1, 0x100, eEnt.address, pkt, 3, 1000);
            // Both interfaces drop to alternate 0, wait 50 ms, then the input returns to its
            // streaming alternate. The rate is sent again after the switch because the endpoint is
            // re-enabled.
            applyAltSettingAgain(dev, conn, entNum, 0);
            if (saida != null) applyAltSettingAgain(dev, conn, saida.number, 0);
            Thread.sleep(50L);
            applyAltSettingAgain(dev, conn, entNum, entCuvave.alternateSetting);
            conn.controlTransfer(0x22, 1, 0x100, eEnt.address, pkt, 3, 1000);

            // Audio control interface holding feature unit descriptors
            UsbInterfaceInfo controle = null;
            for (UsbInterfaceInfo p : lista) {
                if (p.interfaceClass == 1 && p.interfaceSubclass == 1) {
                    boolean temFeature = false;
                    for (byte[] db : p.descriptors) {
                        // Subtype 6 is a feature unit descriptor.
                        if (byteAt(db, 2) == 6) { temFeature = true; break; }
                    }
                    if (temFeature) { controle = p; break; }
                }
            }
            if (controle != null) {
                ArrayList<byte[]> feats = new ArrayList<byte[]>();
                for (byte[] db : controle.descriptors) {
                    if (byteAt(db, 2) == 6 && db.length >= 7) feats.add(db);
                }
                for (byte[] db : feats) {
                    // Feature unit layout: unit id at byte 3, control size at byte 5, then one
                    // control bitmap per channel starting at byte 6, then one trailing byte.
                    // Example: 13 bytes with size 2 gives (13 - 7) / 2 = 3 bitmaps, the master
                    // channel 0 plus two channels.
                    int unitId = byteAt(db, 3);
                    int bpC = byteAt(db, 5);
                    // A control size of 0 is treated as 1, which keeps the division and the
                    // per-channel stride nonzero.
                    if (bpC < 1) bpC = 1;
                    int nCh = (db.length - 7) / bpC;
                    // Feature unit requests address the unit id in the high byte and the control
                    // interface number in the low byte.
                    int wIndex = (unitId << 8) | controle.number;
                    for (int canal = 0; canal < nCh; canal++) {
                        long ctrls = 0;
                        for (int k = 0; k < bpC; k++) {
                            ctrls |= ((long) byteAt(db, 6 + (canal * bpC) + k)) << (8 * k);
                        }
                        // Mute control: unmute
                        if ((ctrls & 1) != 0) {
                            // wValue carries control selector 1 (mute) in the high byte and the
                            // channel in the low byte; the payload 0 clears mute.
                            conn.controlTransfer(0x21, 1, 0x100 | canal, wIndex, new byte[]{0}, 1, 1000);
                        }
                        // Volume control: read min/max and set a level within range
                        if ((ctrls & 2) != 0) {
                            byte[] r1 = new byte[2];
                            byte[] r2 = new byte[2];
                            int volumeValue = 0x200 | canal;
                            // Requests 130 and 131 are GET_MIN and GET_MAX for the volume control,
                            // each returning a signed 16-bit little-endian value, hence the short
                            // casts.
                            conn.controlTransfer(0xA1, 130, volumeValue, wIndex, r1, 2, 1000);
                            conn.controlTransfer(0xA1, 131, volumeValue, wIndex, r2, 2, 1000);
                            int minimo = (short) readLittleEndian(r1, 0, 2);
                            int maximo = (short) readLittleEndian(r2, 0, 2);
                            int lo = Math.min(minimo, maximo);
                            int hi = Math.max(minimo, maximo);
                            int alvo;
                            // A range narrower than 1536 gets its maximum. Otherwise 0 is clamped
                            // into the range. Example: min -12288 and max 0 give a span of 12288,
                            // so the target is 0. Min 256 and max 4096 give a span of 3840, so the
                            // target clamps up to 256.
                            if (hi - lo < 1536) {
                                alvo = hi;
                            } else {
                                alvo = RangesKt.coerceIn(0, lo, hi);
                            }
                            byte[] bytesVal = {(byte) (alvo & 255), (byte) ((alvo >> 8) & 255)};
                            conn.controlTransfer(0x21, 1, 0x200 | canal, wIndex, bytesVal, 2, 1000);
                        }
                    }
                }
            }
            // Extra 100 ms pause after configuration, before the stream task is created and
            // posted.
            Thread.sleep(100L);

            // The connection is stored only once setup has succeeded; close() closes whatever is
            // stored here.
            connection = conn;
            SustainedModeTask t = new SustainedModeTask(this, true, 0);
            stream = new UsbClaimTask(entCuvave, dev, conn);
            handler.post(t);
            // The chosen phone output is recorded now, so the first `onAudioDevicesChanged` call
            // only reports a real change.
            AudioDeviceInfo out = findOutputDevice();
            outputId = (out != null) ? out.getId() : NONE;
            Object svc = activity.getSystemService(Context.AUDIO_SERVICE);
            AudioManager am = (AudioManager) svc;
            AudioDeviceListener l = new AudioDeviceListener(this, 1);
            AudioDeviceListener old = listener;
            if (old != null) am.unregisterAudioDeviceCallback(old);
            am.registerAudioDeviceCallback(l, handler);
            listener = l;

            // Keys read by the native side: the connection's file descriptor, input endpoint data,
            // the stream format, and the current phone output. Output endpoint fields and packets
            // per second are `NONE`.
            Pair<String, Integer> pF = new Pair<String, Integer>("fd", conn.getFileDescriptor());
            Pair<String, Integer> pIe = new Pair<String, Integer>("inEp", eEnt.address);
            Pair<String, Integer> pIm = new Pair<String, Integer>("inMax", Integer.valueOf(eEnt.getMaxPacketSize()));
            Pair<String, Integer> pOe = new Pair<String, Integer>("outEp", NONE);
            Pair<String, Integer> pOm = new Pair<String, Integer>("outMax", NONE);
            Pair<String, Integer> pC = new Pair<String, Integer>("channels", canais);
            Pair<String, Integer> pB = new Pair<String, Integer>("bytes", bytesPorAmostra);
            Pair<String, Integer> pR = new Pair<String, Integer>("rate", 48000);
            Pair<String, Integer> pPps = new Pair<String, Integer>("packetsPerSecond", NONE);
            // Always "CUVAVE" here, because this branch is only reached when `isCuvaveClass` is
            // true.
            String nomeC = isCuvaveClass(dev) ? "CUVAVE" : dev.getProductName();
            if (nomeC == null) nomeC = "USB";
            Pair<String, String> pN = new Pair<String, String>("name", nomeC);
            Pair<String, Boolean> pSo = new Pair<String, Boolean>("inputOnly", Boolean.TRUE);
            Pair<String, Integer> pInt = new Pair<String, Integer>("inInterval", eEnt.interval);
            int outId = (out != null) ? out.getId() : NONE;
            String outName = describeOutput(out);
            Map<String, Object> dados = MapsKt.mapOf(new Pair[]{pF, pIe, pIm, pOe, pOm, pC, pB, pR, pPps, pN, pSo, pInt, new Pair<String, Integer>("outDeviceId", outId), new Pair<String, String>("outName", outName)});
            Log.i("CARGUS_USB_DIRECT", "aberta (SÓ ENTRADA): " + dados);
            return new Pair<Map<String, Object>, String>(dados, null);
        }

        // Every other device needs both directions; a missing one closes the connection and stores
        // nothing in the fields.
        if (entrada == null || saida == null) {
            conn.close();
            return new Pair<Map<String, Object>, String>(null, "sem endpoints isócronos de entrada/saída");
        }

        UsbEndpointDescriptor eEnt = null;
        for (UsbEndpointDescriptor ep : entrada.endpoints) {
            // The input endpoint skips feedback endpoints; the output search below has no
            // usage-type filter and takes the first isochronous OUT endpoint.
            if (ep.isDirectionIn() && ep.isIsochronous() && ep.usageType() != 1) { eEnt = ep; break; }
        }
        if (eEnt == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
        UsbEndpointDescriptor eSai = null;
        for (UsbEndpointDescriptor ep : saida.endpoints) {
            if (!ep.isDirectionIn() && ep.isIsochronous()) { eSai = ep; break; }
        }
        if (eSai == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");

        ArrayList<Long> freqs = new ArrayList<Long>();
        // Starts as UAC2 when the interface protocol is 32, and can be switched on by descriptor
        // shapes below. The value decides how the sample rate is set.
        Ref.BooleanRef uac2 = new Ref.BooleanRef();
        uac2.element = entrada.protocol == 32;
        int canais = 2;
        int bytesPorAmostra = 3;
        for (byte[] db : entrada.descriptors) {
            int tipoSub = byteAt(db, 2);
            // A general descriptor of 16 or more bytes is taken as UAC2, with its channel count at
            // byte 10.
            if (tipoSub == 1 && db.length >= 16) {
                uac2.element = true;
                canais = byteAt(db, 10);
            }
            if (tipoSub == 2) {
                // A 6-byte format descriptor, or a 10-byte one for `stereoGuitar`, is taken as
                // UAC2 with sample size at byte 4. Longer ones are parsed as UAC1, with byte 7
                // counting the discrete 3-byte rates that follow.
                if (db.length == 6 || (stereoGuitar && db.length == 10)) {
                    uac2.element = true;
                    bytesPorAmostra = byteAt(db, 4);
                } else if (db.length >= 8) {
                    canais = byteAt(db, 4);
                    bytesPorAmostra = byteAt(db, 5);
                    int n = byteAt(db, 7);
                    for (int j = 0; j < n; j++) {
                        freqs.add(readLittleEndian(db, 8 + (j * 3), 3));
                    }
                }
            }
        }
        // Rejects only UAC1 interfaces that list discrete rates without 48000. A count of 0 leaves
        // `freqs` empty, so such interfaces pass.
        if (!uac2.element && !freqs.isEmpty() && !freqs.contains(48000L)) {
            conn.close();
            return new Pair<Map<String, Object>, String>(null, "interface sem 48 kHz");
        }

        // The rate is set before the alternate setting switch. For UAC1 it is set again after,
        // because that request targets the endpoints being re-enabled; the UAC2 clock request is
        // sent only once.
        configureSampleRate(uac2, lista, this, conn, eEnt, eSai);

        // Both interfaces go to alternate 0, then after 50 ms to their chosen streaming
        // alternates. A missing alternate is silently skipped by `applyAltSetting`.
        applyAltSetting(dev, conn, entrada.number, 0);
        applyAltSetting(dev, conn, saida.number, 0);
        Thread.sleep(50L);
        applyAltSetting(dev, conn, entrada.number, entrada.alternateSetting);
        applyAltSetting(dev, conn, saida.number, saida.alternateSetting);
        if (!uac2.element) configureSampleRate(uac2, lista, this, conn, eEnt, eSai);
        Thread.sleep(100L);

        connection = conn;
        SustainedModeTask t2 = new SustainedModeTask(this, true, 0);
        stream = new UsbPermissionTask(entrada, saida, dev, conn, 1);
        handler.post(t2);

        // Treats the interval as a power-of-two exponent over 8000 per second. Interval 1 gives
        // 8000, interval 4 gives 8000 >> 3 = 1000. Values 0 and 1 both give 8000.
        int pps = (eEnt.interval > 1) ? (8000 >> (eEnt.interval - 1)) : 8000;
        Pair<String, Integer> pF = new Pair<String, Integer>("fd", conn.getFileDescriptor());
        Pair<String, Integer> pIe = new Pair<String, Integer>("inEp", eEnt.address);
        Pair<String, Integer> pIm = new Pair<String, Integer>("inMax", Integer.valueOf(eEnt.getMaxPacketSize()));
        Pair<String, Integer> pOe = new Pair<String, Integer>("outEp", eSai.address);
        Pair<String, Integer> pOm = new Pair<String, Integer>("outMax", Integer.valueOf(eSai.getMaxPacketSize()));
        Pair<String, Integer> pC = new Pair<String, Integer>("channels", canais);
        Pair<String, Integer> pB = new Pair<String, Integer>("bytes", bytesPorAmostra);
        Pair<String, Integer> pR = new Pair<String, Integer>("rate", 48000);
        Pair<String, Integer> pPps = new Pair<String, Integer>("packetsPerSecond", pps);
        String nomeProduto = dev.getProductName();
        Pair<String, String> pN = new Pair<String, String>("name", nomeProduto == null ? "USB" : nomeProduto);
        // The low-latency device gets smaller URBs, more output URBs and a lower target in
        // milliseconds; `guitarChannels` is 2 only for the stereo case.
        Pair<String, Integer> pPpu = new Pair<String, Integer>("packetsPerUrb", lowLatency ? 8 : 16);
        Pair<String, Integer> pOu = new Pair<String, Integer>("outUrbs", lowLatency ? 5 : 3);
        Pair<String, Integer> pTm = new Pair<String, Integer>("targetMs", lowLatency ? 2 : 4);
        Pair<String, Integer> pGc = new Pair<String, Integer>("guitarChannels", stereoGuitar ? 2 : 32);
        Map<String, Object> dados = MapsKt.mapOf(new Pair[]{pF, pIe, pIm, pOe, pOm, pC, pB, pR, pPps, pN, pPpu, pOu, pTm, pGc});
        Log.i("CARGUS_USB_DIRECT", "aberta: " + dados + " uac2=" + uac2.element);
        return new Pair<Map<String, Object>, String>(dados, null);
    }

    /**
     * Takes the instance as a parameter. It returns early when nothing is open, or when the
     * preferred output id has not changed; otherwise it stores the new id, passes it to native
     * code, then gives the new label to the mapper.
     */
    public static final void onAudioDevicesChanged(UsbDirectAudio audio) {
        if (audio.connection == null) return;
        AudioDeviceInfo dev = audio.findOutputDevice();
        // Losing every preferred output type yields `NONE`, which still counts as a change and is
        // sent to native code.
        int novo = (dev != null) ? dev.getId() : NONE;
        int anterior = audio.outputId;
        if (novo == anterior) return;
        Log.i("CARGUS_USB_DIRECT", "saída do celular mudou: " + anterior + " -> " + novo + " (" + describeOutput(dev) + ")");
        audio.outputId = novo;
        audio.nativeSetOutput(novo);
        audio.mapper.invoke(describeOutput(dev));
    }

    /**
     * Labels use the same four types that `findOutputDevice` prefers. Any other type, or null,
     * falls through to "celular".
     */
    public static String describeOutput(AudioDeviceInfo d) {
        Integer tipo = d != null ? d.getType() : null;
        if (tipo != null && tipo == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return "fone";
        if (tipo != null && tipo == AudioDeviceInfo.TYPE_WIRED_HEADSET) return "fone";
        if (tipo != null && tipo == AudioDeviceInfo.TYPE_USB_HEADSET) return "fone USB";
        if (tipo != null && tipo == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "alto-falante";
        return "celular";
    }

    /**
     * True if any interface, across all alternate settings, has the audio class.
     */
    public static boolean isAudioClass(UsbDevice dev) {
        IntRange r = RangesKt.until(0, dev.getInterfaceCount());
        for (int i : r) {
            if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) return true;
        }
        return false;
    }

    /**
     * Requires both vendor 0x301A and at least one audio-class interface.
     */
    public static boolean isCuvaveClass(UsbDevice dev) {
        if (dev.getVendorId() == 0x301A) {
            IntRange r2 = RangesKt.until(0, dev.getInterfaceCount());
            for (int i : r2) {
                if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Assembles `count` bytes starting at `pos`, lowest byte first. Bytes 0x80, 0xBB, 0x00 give
     * 48000. Positions past the array read as 0, so short descriptors yield smaller values instead
     * of throwing.
     */
    public static long readLittleEndian(byte[] bs, int pos, int count) {
        long acc = 0;
        for (int i = 0; i < count; i++) {
            acc |= ((long) byteAt(bs, pos + i)) << (8 * i);
        }
        return acc;
    }

    /**
     * Reads an unsigned byte (0–255), returning 0 for an index at or past the end.
     */
    public static int byteAt(byte[] b, int i) {
        if (i >= b.length) return 0;
        return b[i] & 255;
    }

    /**
     * Three stages: collect interfaces with an isochronous, non-feedback endpoint in the wanted
     * direction, then return the first one whose UAC1 discrete rate list contains 48000. Failing
     * that, return the one with the smallest max packet size. Returns null when nothing qualifies.
     */
    public static final UsbInterfaceInfo selectInterface(ArrayList<UsbInterfaceInfo> lista, UsbDirectAudio audio, boolean entrada) {
        ArrayList<UsbInterfaceInfo> candidatas = new ArrayList<UsbInterfaceInfo>();
        for (UsbInterfaceInfo p : lista) {
            boolean temIsoc = false;
            for (UsbEndpointDescriptor ep : p.endpoints) {
                if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { temIsoc = true; break; }
            }
            if (temIsoc) candidatas.add(p);
        }
        ArrayList<UsbInterfaceInfo> taxa48 = new ArrayList<UsbInterfaceInfo>();
        for (UsbInterfaceInfo p : candidatas) {
            ArrayList<byte[]> as = p.descriptors;
            ArrayList<byte[]> tipo2 = new ArrayList<byte[]>();
            for (byte[] db : as) {
                // Only format descriptors of 8 or more bytes carry a discrete rate list; shorter
                // ones contribute no rates and cannot make an interface qualify here.
                if (byteAt(db, 2) == 2 && db.length >= 8) tipo2.add(db);
            }
            ArrayList<Long> todas = new ArrayList<Long>();
            for (byte[] db : tipo2) {
                int n = byteAt(db, 7);
                for (int j = 0; j < n; j++) {
                    long freq = readLittleEndian(db, 8 + (j * 3), 3);
                    todas.add(freq);
                }
            }
            if (todas.contains(48000L)) taxa48.add(p);
        }
        UsbInterfaceInfo melhor = taxa48.isEmpty() ? null : taxa48.get(0);
        if (melhor != null) return melhor;
        // No 48 kHz candidate: take the one with the smallest max packet size
        ArrayList<UsbInterfaceInfo> cand = candidatas;
        UsbInterfaceInfo primeira = cand.isEmpty() ? null : cand.get(0);
        if (primeira == null) return null;
        if (cand.size() == 1) return primeira;
        UsbInterfaceInfo menor = primeira;
        UsbEndpointDescriptor pe = null;
        for (UsbEndpointDescriptor ep : primeira.endpoints) {
            if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { pe = ep; break; }
        }
        if (pe == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
        int menorPacote = pe.getMaxPacketSize();
        Iterator<UsbInterfaceInfo> it = cand.iterator();
        // The first candidate seeds the minimum, so iteration starts from the second. A strict
        // comparison keeps the earliest of equal sizes.
        it.next();
        while (it.hasNext()) {
            UsbInterfaceInfo p = it.next();
            UsbEndpointDescriptor epI = null;
            for (UsbEndpointDescriptor ep : p.endpoints) {
                if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { epI = ep; break; }
            }
            if (epI == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
            int m = epI.getMaxPacketSize();
            if (menorPacote > m) {
                menor = p;
                menorPacote = m;
            }
        }
        return menor;
    }

    /**
     * Same candidate test as `selectInterface`, then two optional filters, then the largest max
     * packet size wins. Ties keep the earliest, and an empty list gives null.
     */
    public static final UsbInterfaceInfo selectInterfaceWithFormat(ArrayList<UsbInterfaceInfo> lista, boolean verificarTaxa, UsbDirectAudio audio, boolean entrada, Integer subfmt) {
        ArrayList<UsbInterfaceInfo> candidatas = new ArrayList<UsbInterfaceInfo>();
        for (UsbInterfaceInfo p : lista) {
            boolean temIsoc = false;
            for (UsbEndpointDescriptor ep : p.endpoints) {
                if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { temIsoc = true; break; }
            }
            if (temIsoc) candidatas.add(p);
        }
        ArrayList<UsbInterfaceInfo> taxaMinima = new ArrayList<UsbInterfaceInfo>();
        for (UsbInterfaceInfo p : candidatas) {
            boolean ok = true;
            if (verificarTaxa) {
                byte[] tipo2 = findRateDescriptor(audio, p);
                // The maximum rate defaults to 192000, so an interface without a 10-byte format
                // descriptor passes the check. Otherwise bytes 6–9 give the value, and anything
                // under 48000 drops the interface.
                long maxHz = 192000;
                if (tipo2 != null && tipo2.length == 10) {
                    maxHz = readLittleEndian(tipo2, 6, 4);
                }
                if (maxHz < 48000) ok = false;
            }
            if (ok) taxaMinima.add(p);
        }
        ArrayList<UsbInterfaceInfo> filtradas = new ArrayList<UsbInterfaceInfo>();
        for (UsbInterfaceInfo p : taxaMinima) {
            if (subfmt != null) {
                byte[] tipo2 = findRateDescriptor(audio, p);
                // With a format filter, interfaces without a format descriptor are excluded, as
                // are those whose byte 4 differs from `subfmt`.
                if (tipo2 == null) continue;
                if (byteAt(tipo2, 4) != subfmt.intValue()) continue;
            }
            filtradas.add(p);
        }
        // Take the candidate with the largest max packet size
        ArrayList<UsbInterfaceInfo> cand = filtradas;
        UsbInterfaceInfo primeira = cand.isEmpty() ? null : cand.get(0);
        if (primeira == null) return null;
        if (cand.size() == 1) return primeira;
        UsbInterfaceInfo maior = primeira;
        UsbEndpointDescriptor pe = null;
        for (UsbEndpointDescriptor ep : primeira.endpoints) {
            if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { pe = ep; break; }
        }
        if (pe == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
        int maiorPacote = pe.getMaxPacketSize();
        Iterator<UsbInterfaceInfo> it = cand.iterator();
        it.next();
        while (it.hasNext()) {
            UsbInterfaceInfo p = it.next();
            UsbEndpointDescriptor epI = null;
            for (UsbEndpointDescriptor ep : p.endpoints) {
                if (ep.isDirectionIn() == entrada && ep.isIsochronous() && ep.usageType() != 1) { epI = ep; break; }
            }
            if (epI == null) throw new NoSuchElementException("Collection contains no element matching the predicate.");
            int m = epI.getMaxPacketSize();
            if (maiorPacote < m) {
                maior = p;
                maiorPacote = m;
            }
        }
        return maior;
    }

    /**
     * Returns the first format-type descriptor of 6 or 10 bytes, or null. Both
     * `selectInterfaceWithFormat` and the output matching in `openInterfaces` read byte 4 of it.
     */
    public static final byte[] findRateDescriptor(UsbDirectAudio audio, UsbInterfaceInfo iface) {
        for (byte[] db : iface.descriptors) {
            if (byteAt(db, 2) == 2 && (db.length == 6 || db.length == 10)) return db;
        }
        return null;
    }

    /**
     * Looks up Android's interface object for the given id and alternate setting and selects it.
     * When no such pair exists it does nothing.
     */
    public static final void applyAltSetting(UsbDevice dev, UsbDeviceConnection conn, int idInterf, int alt) {
        IntRange range = RangesKt.until(0, dev.getInterfaceCount());
        ArrayList<UsbInterface> lista = new ArrayList<UsbInterface>();
        for (int i : range) {
            lista.add(dev.getInterface(i));
        }
        Iterator<UsbInterface> it = lista.iterator();
        UsbInterface alvo = null;
        while (it.hasNext()) {
            UsbInterface iface = it.next();
            if (iface.getId() == idInterf && iface.getAlternateSetting() == alt) { alvo = iface; break; }
        }
        if (alvo != null) conn.setInterface(alvo);
    }

    /**
     * In the UAC2 case it finds the first interface with a clock source descriptor (subtype 10).
     * It sends SET_CUR for the sampling frequency to that clock's id (byte 3) on that interface as
     * a 4-byte little-endian 48000. If no clock source is found, nothing is sent.
     */
    public static final void configureSampleRate(Ref.BooleanRef uac2, ArrayList<UsbInterfaceInfo> lista, UsbDirectAudio audio, UsbDeviceConnection conn, UsbEndpointDescriptor entrada, UsbEndpointDescriptor saida) {
        if (uac2.element) {
            // UAC2: set the sampling frequency on the clock source entity
            UsbInterfaceInfo clock = null;
            for (UsbInterfaceInfo p : lista) {
                boolean hit = false;
                for (byte[] db : p.descriptors) {
                    if (byteAt(db, 2) == 10) { hit = true; break; }
                }
                if (hit) { clock = p; break; }
            }
            UsbInterfaceInfo idClock = clock;
            if (idClock == null) return;
            byte[] dataClock = null;
            for (byte[] db : idClock.descriptors) {
                if (byteAt(db, 2) == 10) { dataClock = db; break; }
            }
            if (dataClock == null) return;
            int entityClock = byteAt(dataClock, 3);
            int valor = 48000;
            int wIndex = (entityClock << 8) | idClock.number;
            ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            byte[] hz = bb.putInt(valor).array();
            conn.controlTransfer(0x21, 1, 0x100, wIndex, hz, 4, 1000);
            return;
        }
        // UAC1: set the sampling frequency on both endpoints
        int freq = 48000;
        byte[] pkt = {(byte) (freq & 255), (byte) ((freq >> 8) & 255), (byte) ((freq >> 16) & 255)};
        int[] enderecos = {entrada.address, saida.address};
        for (int endereco : enderecos) {
            conn.controlTransfer(0x22, 1, 0x100, endereco, pkt, 3, 1000);
        }
    }

    /**
     * Selects the given id and alternate setting the same way as `applyAltSetting`; the input-only
     * branch uses this one.
     */
    public static final void applyAltSettingAgain(UsbDevice dev, UsbDeviceConnection conn, int idInterf, int alt) {
        IntRange range = RangesKt.until(0, dev.getInterfaceCount());
        ArrayList<UsbInterface> lista = new ArrayList<UsbInterface>();
        for (int i : range) {
            lista.add(dev.getInterface(i));
        }
        Iterator<UsbInterface> it = lista.iterator();
        UsbInterface alvo = null;
        while (it.hasNext()) {
            UsbInterface iface = it.next();
            if (iface.getId() == idInterf && iface.getAlternateSetting() == alt) { alvo = iface; break; }
        }
        if (alvo != null) conn.setInterface(alvo);
    }
}
