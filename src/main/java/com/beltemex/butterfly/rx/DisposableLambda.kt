/*
 * Disposable that runs its action on the first dispose only; later calls do nothing.
 */
package com.beltemex.butterfly.rx

import io.reactivex.disposables.Disposable

class DisposableLambda(private val lambda: () -> Unit) : Disposable {
    private var disposed = false

    override fun isDisposed(): Boolean = disposed

    override fun dispose() {
        if (disposed) return
        disposed = true
        lambda()
    }
}
