// Stands in for the BLE library's Timeout (com.polidea.rxandroidble2), used when connecting to a
// simulated voice device.
package com.polidea.rxandroidble2;

import java.util.concurrent.TimeUnit;

public class Timeout {

    public final long timeout;
    public final TimeUnit timeUnit;

    public Timeout(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }
}
