/*
 * One device found by a Bluetooth search, as mReceiver hands it to the page under "data": its name
 * (null when it reports none), its MAC address and whether it is already bonded.
 */
package com.melrilia.uniplugin_blue;

public class BlueDevice {
    private final String name;
    private final String address;
    private final boolean bonded;

    public BlueDevice(String name, String address, boolean bonded) {
        this.name = name;
        this.address = address;
        this.bonded = bonded;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isBonded() {
        return bonded;
    }
}
