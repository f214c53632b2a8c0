package com.beltemex.butterfly.observables

import io.reactivex.Observable

interface ObservableProperty<T> {
    val value: T

    /** Emits each new value after it is set. */
    val onChange: Observable<T>
}

interface MutableObservableProperty<T> : ObservableProperty<T> {
    override var value: T
}

/**
 * Emits the current value on subscribe, then every change.
 */
val <T : Any> ObservableProperty<T>.onChangeNN: Observable<T>
    get() = Observable.defer { onChange.startWith(value) }
