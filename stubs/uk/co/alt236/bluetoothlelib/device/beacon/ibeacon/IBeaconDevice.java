// Stand-in for the Bluetooth LE library's IBeaconDevice (not served): reads UUID, major, minor and
// calibrated transmit power out of the iBeacon data in the scan record.
package uk.co.alt236.bluetoothlelib.device.beacon.ibeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.alt236.bluetoothlelib.device.beacon.BeaconUtils;

public class IBeaconDevice {
    private final int rssi;
    private final ByteBuffer data;

    public IBeaconDevice(BluetoothLeDevice device) {
        this.rssi = device.getRssi();
        // Without iBeacon data the offset is -1, so wrap throws IndexOutOfBoundsException, where
        // the library throws IllegalArgumentException.
        this.data = ByteBuffer.wrap(device.getScanRecord(), BeaconUtils.findIBeaconData(device.getScanRecord()), 21).slice();
    }

    public String getUUID() {
        return new UUID(data.getLong(0), data.getLong(8)).toString();
    }

    public int getMajor() {
        return data.getShort(16) & 0xFFFF;
    }

    public int getMinor() {
        return data.getShort(18) & 0xFFFF;
    }

    /**
     * The distance in metres follows from how far the RSSI has fallen below the power calibrated at
     * one metre, by free-space path loss. A reading of 0 or more dBm is no reading.
     */
    public IBeaconDistanceDescriptor getDistanceDescriptor() {
        if (rssi >= 0) return IBeaconDistanceDescriptor.UNKNOWN;
        double distance = Math.pow(10, (data.get(20) - rssi) / 20.0);
        if (distance < 0.5) return IBeaconDistanceDescriptor.IMMEDIATE;
        if (distance < 3.0) return IBeaconDistanceDescriptor.NEAR;
        return IBeaconDistanceDescriptor.FAR;
    }
}
