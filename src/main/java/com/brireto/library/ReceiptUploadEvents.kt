package com.brireto.library

import android.net.Uri

import com.brireto.realm.UnclassifiedReceipt

import retrofit2.Response

/**
 * A receipt waiting for upload, with the text read from it if any.
 */
data class ReceiptUploadItem(val uri: Uri, val text: String?)

/**
 * receiptsUploaded[i] came from uploadUris[i].
 */
class ReceiptUploadSuccess(val receiptsUploaded: List<UnclassifiedReceipt>, val uploadUris: List<ReceiptUploadItem>) : ReceiptUploadEvent() {
    fun receiptForUri(uri: Uri?): UnclassifiedReceipt? {
        val index = uploadUris.indexOfFirst { it.uri == uri }
        return if (index >= 0) receiptsUploaded.getOrNull(index) else null
    }
}

class ReceiptUploadRequestError(val response: Response<*>) : ReceiptUploadEvent()

object ReceiptUploadNetworkError : ReceiptUploadEvent()

object ReceiptUploadUnknownError : ReceiptUploadEvent()

object ReceiptUploadUnableToLoadFile : ReceiptUploadEvent()
