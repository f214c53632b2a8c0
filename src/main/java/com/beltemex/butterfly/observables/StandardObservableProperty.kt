/*
 * Holds a non-null value and emits it on onChange at each assignment.
 */
package com.beltemex.butterfly.observables

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class StandardObservableProperty<T : Any>(initial: T) : MutableObservableProperty<T> {
    private val subject = PublishSubject.create<T>()

    override val onChange: Observable<T> get() = subject

    override var value: T = initial
        set(value) {
            field = value
            // Emits even when the new value equals the old one.
            subject.onNext(value)
        }
}
