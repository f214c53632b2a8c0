// Stands in for the BLE library's device handle (com.polidea.rxandroidble2); the simulated voice
// device behind it is in standin.voicedevice.
package com.polidea.rxandroidble2;

import io.reactivex.Observable;

public interface RxBleDevice {

    String getName();

    String getMacAddress();

    Observable<RxBleConnection> establishConnection(boolean autoConnect);

    Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout operationTimeout);
}
