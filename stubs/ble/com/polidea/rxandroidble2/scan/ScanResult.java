// Stands in for the BLE library's ScanResult (com.polidea.rxandroidble2.scan); results come from
// the simulated voice devices in range.
package com.polidea.rxandroidble2.scan;

import com.polidea.rxandroidble2.RxBleDevice;

public class ScanResult {

    private final RxBleDevice bleDevice;
    private final int rssi;

    public ScanResult(RxBleDevice bleDevice, int rssi) {
        this.bleDevice = bleDevice;
        this.rssi = rssi;
    }

    public RxBleDevice getBleDevice() {
        return bleDevice;
    }

    public int getRssi() {
        return rssi;
    }
}
