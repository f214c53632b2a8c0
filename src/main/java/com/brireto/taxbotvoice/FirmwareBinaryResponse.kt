/*
 * Holds a firmware binary payload; decodeContent returns the Base64-decoded bytes of content.
 */
package com.brireto.taxbotvoice

import com.brireto.library.Base64

data class FirmwareBinaryResponse(
  val sha: String,
  val node_id: String,
  val size: Long,
  val url: String,
  val content: String,
  val encoding: String
) {
  fun decodeContent(): ByteArray = Base64.decode(content)
}
