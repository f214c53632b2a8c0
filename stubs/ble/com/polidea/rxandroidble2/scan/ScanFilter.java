// Stands in for the BLE library's ScanFilter (com.polidea.rxandroidble2.scan); it matches the
// service a simulated voice device advertises.
package com.polidea.rxandroidble2.scan;

import android.os.ParcelUuid;

public class ScanFilter {

    private final ParcelUuid serviceUuid;

    private ScanFilter(ParcelUuid serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public static final class Builder {
        private ParcelUuid serviceUuid;

        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(serviceUuid);
        }
    }
}
