/*
 * Pairs a connection with the MTU given when the mapper was built.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.functions.Function

internal class CurrentMtuPairMapper(
    private val connection: RxBleConnection,
    private val mtu: Int
) : Function<Int, Pair<RxBleConnection, Int>> {
    override fun apply(newMtu: Int): Pair<RxBleConnection, Int> {
        // The incoming newMtu is discarded, so a mapper built with 185 returns 185 whatever value
        // arrives.
        return connection to mtu
    }
}
