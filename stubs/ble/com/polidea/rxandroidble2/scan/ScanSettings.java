// Stands in for the BLE library's ScanSettings (com.polidea.rxandroidble2.scan); the scan of
// simulated voice devices runs the same in every mode.
package com.polidea.rxandroidble2.scan;

public class ScanSettings {

    public static final int SCAN_MODE_BALANCED = 1;

    private ScanSettings() {
    }

    public static final class Builder {

        public Builder setScanMode(int scanMode) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings();
        }
    }
}
