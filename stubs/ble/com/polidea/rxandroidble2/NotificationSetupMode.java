// Stands in for the BLE library's NotificationSetupMode (com.polidea.rxandroidble2); the simulated
// voice device has one way of setting up notifications.
package com.polidea.rxandroidble2;

public enum NotificationSetupMode {
    DEFAULT
}
