/*
 * Mutable state for the voice device screen: connecting and unpairing flags, device address, last
 * error, available update text and a last-seen label, each with a default.
 */
package com.brireto.taxbotvoice.ui

data class BriretoVoiceState(var connecting:Boolean = false,
                            var deviceAddress: String = "",
                            var error: Throwable? = null,
                            var availableUpdate: String = "",
                            var unpairing: Boolean = false,
                            var lastSeen:String = "Unknown")
