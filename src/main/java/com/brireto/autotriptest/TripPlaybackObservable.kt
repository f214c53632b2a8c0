/*
 * Replays a trip's recorded GPS points as a LatLng stream shared by all subscribers. The first
 * subscriber starts a timer, and on each tick one point goes to every registered emitter. When the
 * points run out, every emitter is completed and the composite is disposed. When the last
 * subscriber disposes, the timer stops. The iterator is consumed once, so restarting playback
 * continues from the point where it stopped.
 */
package com.brireto.autotriptest

import com.google.android.gms.maps.model.LatLng
import com.brireto.realm.Trip

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class TripPlaybackObservable(trip: Trip, private val playBackSpeed: PlayBackSpeed) : ObservableOnSubscribe<LatLng> {
    val disposables = CompositeDisposable()
    private val locationIterator = Trip.getGpsPoints(trip).iterator()
    private val emitters: MutableList<ObservableEmitter<LatLng>> = CopyOnWriteArrayList()
    private var playingTrip: Boolean = false

    override fun subscribe(emitter: ObservableEmitter<LatLng>) {
        println("REPLAY SUBSCRIBE")
        emitters.add(emitter)
        Disposables.fromRunnable {
            emitters.remove(emitter)

            // clear rather than dispose keeps the composite usable, so a later subscriber can
            // start a new timer.
            if (emitters.isEmpty()) {
                disposables.clear()
                playingTrip = false
            }
        }.run {
            emitter.setDisposable(this)
            disposables.add(this)
        }

        if (!playingTrip) {
            playbackTrip()
        }
    }

    private fun playbackTrip() {
        playingTrip = true
        // The period is 1000 ms divided by the speed factor, so EIGHT_TIMES gives a tick every 125
        // ms.
        Observable.interval(1000 / getSpeedValue(playBackSpeed), TimeUnit.MILLISECONDS)
                .subscribe {
                    println("REPLAY TICK TOCK")
                    if (locationIterator.hasNext()) {
                        val point = locationIterator.next()
                        emitLocation(point)
                    } else {
                        playBackComplete()
                    }
                }.addTo(disposables)
    }

    private fun emitLocation(location: LatLng) = emitters.forEach { it.onNext(location) }

    private fun playBackComplete() {
        // Completing an emitter disposes it, which removes it from the list
        emitters.toList().forEach { it.onComplete() }
        disposables.dispose()
    }

    private fun getSpeedValue(playBackSpeed: PlayBackSpeed): Long {
        return when (playBackSpeed) {
            PlayBackSpeed.NORMAL -> 1
            PlayBackSpeed.TWO_TIMES -> 2
            PlayBackSpeed.FOUR_TIMES -> 4
            PlayBackSpeed.EIGHT_TIMES -> 8
        }
    }


    enum class PlayBackSpeed {
        NORMAL, TWO_TIMES, FOUR_TIMES, EIGHT_TIMES
    }

}
