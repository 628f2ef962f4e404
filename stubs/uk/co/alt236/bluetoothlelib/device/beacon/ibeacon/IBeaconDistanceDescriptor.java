// Stand-in for the Bluetooth LE library's IBeaconDistanceDescriptor (not served).
package uk.co.alt236.bluetoothlelib.device.beacon.ibeacon;

public enum IBeaconDistanceDescriptor {
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOWN
}
