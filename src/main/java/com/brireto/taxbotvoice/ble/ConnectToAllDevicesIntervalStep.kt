/*
 * For a new connection, checks every 500 ms whether the target device is among the bonded devices,
 * then emits that same connection once and completes.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

internal class ConnectToAllDevicesIntervalStep(
    val voiceManage: VoiceManageImpl
) : Function<RxBleConnection, Observable<RxBleConnection>> {

    override fun apply(connection: RxBleConnection): Observable<RxBleConnection> {
        // The first tick fires after 500 ms, so a device that is already bonded is emitted at
        // about 500 ms; take(1) stops the polling after the first match.
        return Observable.interval(500, TimeUnit.MILLISECONDS)
            .filter(AllDevicesBondedFilter(this))
            .map(ConnectionMapper(connection))
            .take(1)
    }
}
