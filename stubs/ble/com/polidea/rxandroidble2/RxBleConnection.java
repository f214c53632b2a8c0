// Stands in for the BLE library's GATT connection (com.polidea.rxandroidble2); reads, writes and
// notifications go to a simulated voice device (standin.voicedevice).
package com.polidea.rxandroidble2;

import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.Single;

public interface RxBleConnection {

    int getMtu();

    Single<Integer> requestMtu(int mtu);

    Single<byte[]> readCharacteristic(UUID characteristicUuid);

    Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data);

    Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid, NotificationSetupMode setupMode);
}
