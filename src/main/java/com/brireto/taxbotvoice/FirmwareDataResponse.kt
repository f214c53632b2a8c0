/*
 * Carries either downloaded firmware bytes or the error that stopped the download, with equality
 * based on the array's content.
 */
package com.brireto.taxbotvoice

data class FirmwareDataResponse(
  val data: ByteArray? = null,
  val error: Throwable? = null
) {
  /**
   * Arrays are compared by content, so two null arrays count as equal; errors are compared with
   * their own equals.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as FirmwareDataResponse

    if (data != null) {
      if (other.data == null) return false
      if (!data.contentEquals(other.data)) return false
    } else if (other.data != null) return false

    return error == other.error
  }

  override fun hashCode(): Int {
    var result = data?.contentHashCode() ?: 0
    result = 31 * result + (error?.hashCode() ?: 0)
    return result
  }
}
