// Stand-in for the Bluetooth LE library's BeaconType (not served).
package uk.co.alt236.bluetoothlelib.device.beacon;

public enum BeaconType {
    NOT_A_BEACON,
    IBEACON
}
