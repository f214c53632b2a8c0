/*
 * For a new connection, checks every 500 ms whether the current device is bonded, then emits that
 * same connection once and completes.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

internal class ConnectToCurrentDeviceIntervalStep(
    val voiceManage: VoiceManageImpl
) : Function<RxBleConnection, Observable<RxBleConnection>> {

    override fun apply(connection: RxBleConnection): Observable<RxBleConnection> {
        // The interval and take(1) match the all-devices step, so the connection is emitted once,
        // at the first 500 ms tick where the bond exists.
        return Observable.interval(500, TimeUnit.MILLISECONDS)
            .filter(CurrentDeviceBondedFilter(this))
            .map(CurrentConnectionMapper(connection))
            .take(1)
    }
}
