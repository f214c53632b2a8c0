// Stands in for the BLE library's BleGattException (com.polidea.rxandroidble2.exceptions); raised
// when a GATT operation on a simulated voice device fails or times out.
package com.polidea.rxandroidble2.exceptions;

public class BleGattException extends RuntimeException {

    public BleGattException(String message) {
        super(message);
    }
}
