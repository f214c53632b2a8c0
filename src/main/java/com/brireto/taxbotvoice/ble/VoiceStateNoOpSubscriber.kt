/*
 * Subscription source for VoiceDeviceState that leaves the emitter untouched, so subscribers
 * receive no items, errors or completion.
 */
package com.brireto.taxbotvoice.ble

import com.brireto.taxbotvoice.VoiceDeviceState
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal object VoiceStateNoOpSubscriber : ObservableOnSubscribe<VoiceDeviceState> {
    override fun subscribe(emitter: ObservableEmitter<VoiceDeviceState>) {

    }
}
