// Stand-in for the Bluetooth LE library's BeaconUtils (not served): tells an iBeacon by Apple's
// manufacturer data in the scan record.
package uk.co.alt236.bluetoothlelib.device.beacon;

import uk.co.alt236.bluetoothlelib.device.BluetoothLeDevice;

public class BeaconUtils {
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;

    public static BeaconType getBeaconType(BluetoothLeDevice device) {
        return findIBeaconData(device.getScanRecord()) < 0 ? BeaconType.NOT_A_BEACON : BeaconType.IBEACON;
    }

    /**
     * The record is a run of [length][type][data] structures. Gives the index where the iBeacon
     * UUID starts (after company 0x004C, type 0x02 and length 0x15), or -1.
     */
    public static int findIBeaconData(byte[] scanRecord) {
        int i = 0;
        while (i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if (i + length >= scanRecord.length) break;
            if ((scanRecord[i + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && length >= 26
                    && scanRecord[i + 2] == 0x4C && scanRecord[i + 3] == 0x00
                    && scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
                return i + 6;
            }
            i += length + 1;
        }
        return -1;
    }
}
