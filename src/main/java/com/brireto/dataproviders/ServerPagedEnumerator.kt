/*
 * Declares a count of server-side items, refreshed from the server, adjusted locally, and readable
 * as a stream or a snapshot.
 */
package com.brireto.dataproviders

import io.reactivex.Observable

interface ServerPagedEnumerator<T> {
    fun refreshCount()
    fun increment()
    fun decrement()
    fun decrement(number: Int)
    var pulledInitialValueFromServer: Boolean
    val count: Observable<Int>
    val currentCount: Int
}
