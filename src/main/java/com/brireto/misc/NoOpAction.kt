/*
 * Zero-argument Function0 whose invoke returns Unit and has no effect.
 */
package com.brireto.misc

object NoOpAction : Function0<Unit> {
    override fun invoke() {

    }
}
