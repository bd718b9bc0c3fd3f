/*
 * Records one USB interface's identifying numbers, which are fixed at construction. It also holds
 * two growable lists that start empty and are filled afterwards with the interface's endpoints and
 * its raw extra descriptors.
 */
package midi;

import app.midi.UsbEndpointDescriptor;

import java.util.ArrayList;

/** One interface descriptor with the endpoint and class-specific descriptors that follow it. */
public final class UsbInterfaceInfo {
    public final int number;
    public final int alternateSetting;
    public final int interfaceClass;
    public final int interfaceSubclass;
    public final int protocol;
    public final ArrayList<UsbEndpointDescriptor> endpoints = new ArrayList<>();
    /**
     * Each entry holds one descriptor's raw bytes, in the order the entries are added.
     */
    public final ArrayList<byte[]> descriptors = new ArrayList<>();

    public UsbInterfaceInfo(int number, int alternateSetting, int interfaceClass, int interfaceSubclass, int protocol) {
        this.number = number;
        this.alternateSetting = alternateSetting;
        this.interfaceClass = interfaceClass;
        this.interfaceSubclass = interfaceSubclass;
        this.protocol = protocol;
    }
}
