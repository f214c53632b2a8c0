/*
 * Receives the position of the trip row the user tapped.
 */
package com.brireto.taxbotvoice.ui

interface VoiceLogItemSelected {
    fun onItemSelected(position: Int)
}
