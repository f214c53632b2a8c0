/*
 * Keeps a count of server-side items in a BehaviorSubject that starts at 0 and emits each new
 * value to subscribers of count. refreshCount fetches a page on a new thread and replaces the
 * count with that page's count field. increment and decrement adjust the count locally in between,
 * never going below zero.
 */
package com.brireto.dataproviders

import com.brireto.library.BriretoCrashLogger
import com.brireto.model.Page

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.realm.RealmConfiguration

import kotlin.concurrent.thread

import retrofit2.Call

class ServerPagedEnumeratorImpl<T>(private val getCall: () -> Call<Page<T>>,
private val rc: RealmConfiguration
) : ServerPagedEnumerator<T> {

    override var pulledInitialValueFromServer = false
    override val count: Observable<Int> = BehaviorSubject.createDefault(0)
    /**
     * Casts back to the subject so values can be pushed, while callers see count only as an
     * Observable.
     */
    private val countSubject
        get() = count as BehaviorSubject

    override val currentCount: Int
        get() {
            val currentCountValue = countSubject.value
            return currentCountValue ?: 0
        }

    //Pulls the total count from the server on a background thread
    override fun refreshCount() {
        // Returns at once; the server result arrives later through count.
        thread {
            try {
                // A fresh call is built each time because a Retrofit Call can be executed only
                // once.
                val serverCall = getCall()
                val response = serverCall.execute()

                //Print result
                println("PULL COUNT SUCCESS: ${response.isSuccessful}")
                if (response.isSuccessful) {
                    //Update the count
                    updateBaseCount(response.body()?.count?.toInt() ?: 0)
                } else {
                    //Report it to the error logging service
                    val error = response.errorBody()?.bytes()
                    var str = "Error pulling unclassified page."
                    if (error != null) {
                        str += " ${String(error)}"
                    }
                    BriretoCrashLogger.logException(RuntimeException(str))
                }
            } catch (ex: Exception) {
                // Exceptions such as I/O failures are only printed, and the count stays unchanged.
                ex.printStackTrace()
            }
        }
     }

    /**
     * Synchronized on the instance together with decrement and updateBaseCount, so read-then-write
     * updates cannot interleave.
     */
    @Synchronized
    override fun increment() {
        val currentCountValue = currentCount
        countSubject.onNext(currentCountValue + 1)
    }

    @Synchronized
    override fun decrement() {
        val currentCountValue = currentCount
        // Stops at zero: 0 stays 0, 3 becomes 2.
        val newCountValue = if (currentCountValue >= 1) currentCountValue - 1 else currentCountValue
        countSubject.onNext(newCountValue)
    }

    @Synchronized
    override fun decrement(number: Int) {
        val currentCountValue = currentCount
        val result = currentCountValue - number
        // Clamps at zero: 3 minus 5 gives 0.
        val newCountValue = if (result >= 0) result else 0
        countSubject.onNext(newCountValue)
    }

    @Synchronized
    private fun updateBaseCount(serverCount: Int) {
        // The server value replaces any local increments or decrements made while the request ran.
        pulledInitialValueFromServer = true
        println("UPDATE COUNT: $serverCount")
        countSubject.onNext(serverCount)
    }
}
