/*
 * Maps each interval tick to the fixed connection and discards the tick count.
 */
package com.brireto.taxbotvoice.ble

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.functions.Function

internal class CurrentConnectionMapper(private val connection: RxBleConnection) : Function<Long, RxBleConnection> {
    override fun apply(aLong: Long): RxBleConnection = connection
}
