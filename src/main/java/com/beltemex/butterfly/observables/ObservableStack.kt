package com.beltemex.butterfly.observables

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ObservableStack<T> : ObservableProperty<List<T>> {
    private val subject = PublishSubject.create<List<T>>()

    val stack: MutableList<T> = ArrayList()

    override val value: List<T> get() = stack

    override val onChange: Observable<List<T>> get() = subject

    fun push(element: T) {
        stack.add(element)
        subject.onNext(stack)
    }

    /**
     * Removes the top unless it is the root; says whether it did.
     */
    fun pop(): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex)
        subject.onNext(stack)
        return true
    }

    fun reset(element: T) {
        stack.clear()
        stack.add(element)
        subject.onNext(stack)
    }

    /**
     * Empties the stack, root included; says false when it was already empty.
     */
    fun dismiss(): Boolean {
        if (stack.isEmpty()) return false
        stack.clear()
        subject.onNext(stack)
        return true
    }
}
