/*
 * Reports the device address as updated, then yields the connection paired with an MTU, asking for
 * a new MTU only when the current one differs from connectionArgs.mtu.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class ConnectToAllDevicesMtuStep(
    private val voiceManage: VoiceManageImpl,
    val connectionArgs: ConnectionArgs
) : Function<RxBleConnection, Observable<Pair<RxBleConnection, Int>>> {
    override fun apply(connection: RxBleConnection): Observable<Pair<RxBleConnection, Int>> {
        // The listener is told before any MTU work starts, and the call is skipped when
        // voiceListener is null.
        voiceManage.voiceListener?.onDeviceAddressUpdated(voiceManage.macAddress, true)
        // For example, with a current MTU of 23 and a requested 185, requestMtu runs and the pair
        // carries the negotiated value; if the MTU is already 185, the pair is emitted directly.
        return if (connection.mtu != connectionArgs.mtu) {
            return connection.requestMtu(connectionArgs.mtu).toObservable()
                .map(MtuPairMapper(connection))
        } else {
            Observable.create(MtuPairEmitter(this, connection))
        }
    }
}
