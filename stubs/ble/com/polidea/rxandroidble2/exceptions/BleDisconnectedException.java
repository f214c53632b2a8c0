// Stands in for the BLE library's BleDisconnectedException (com.polidea.rxandroidble2.exceptions);
// raised when a simulated voice device is lost or never found.
package com.polidea.rxandroidble2.exceptions;

public class BleDisconnectedException extends RuntimeException {

    public BleDisconnectedException(String macAddress, String status) {
        super("Disconnected from MAC='" + macAddress + "' with status " + status);
    }
}
