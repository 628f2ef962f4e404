// Stand-in for the Bluetooth LE library's BluetoothLeDevice (not served): one scan result, the
// device with the RSSI and the raw scan record it was seen with.
package uk.co.alt236.bluetoothlelib.device;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    private final int rssi;
    private final byte[] scanRecord;

    /**
     * The device and timestamp are dropped here, while the library's class keeps both.
     */
    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
