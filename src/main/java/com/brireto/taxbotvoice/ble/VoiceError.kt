/*
 * Names the two firmware request failures a listener's onError can receive.
 */
package com.brireto.taxbotvoice.ble

enum class VoiceError {
    FIRMWARE_BINARY_REQUEST_ERROR,
    FIRMWARE_VERSION_REQUEST_ERROR,
}
