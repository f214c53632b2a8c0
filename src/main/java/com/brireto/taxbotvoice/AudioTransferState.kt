/*
 * Mutable state of one audio transfer: progress fraction (-1 until known), target file,
 * classification and received bytes.
 */
package com.brireto.taxbotvoice

import java.io.File

data class AudioTransferState(
        var progress : Float = -1f,
        var file : File? = null,
        var classification: Classification = Classification.UNKNOWN,
        var bytes : ByteArray? = null){
    enum class Classification{
        UNKNOWN,
        BUSINESS,
        PERSONAL
    }
}
