/*
 * Pairs a connection with the MTU that requestMtu emits, so the pair holds the negotiated value
 * rather than the requested one.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.functions.Function

internal class MtuPairMapper(private val connection: RxBleConnection) : Function<Int, Pair<RxBleConnection, Int>> {
    override fun apply(newMtu: Int): Pair<RxBleConnection, Int> {
        return connection to newMtu
    }
}
