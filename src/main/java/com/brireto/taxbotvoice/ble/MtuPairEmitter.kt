/*
 * Supplies the pair when no MTU negotiation is needed: each subscription receives the connection
 * together with connectionArgs.mtu from the owning step.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class MtuPairEmitter(
    private val connectToAllDevicesMtuStep: ConnectToAllDevicesMtuStep,
    private val connection: RxBleConnection
) : ObservableOnSubscribe<Pair<RxBleConnection, Int>> {
    override fun subscribe(emitter: ObservableEmitter<Pair<RxBleConnection, Int>>) {
        // Only onNext is called here.
        emitter.onNext(connection to connectToAllDevicesMtuStep.connectionArgs.mtu)
    }
}
