/*
 * Decodes a Base64, comma-separated version list into UTF-8 text and returns either all entries or
 * the first one as the latest.
 */
package com.brireto.taxbotvoice

import com.brireto.library.Base64

import kotlin.text.Charsets

import timber.log.Timber

data class FirmwareVersionResponse(
  val content: String,
  val encoding: String
) {
  fun decodeContent(): String = Base64.decode(content).toString(Charsets.UTF_8)
  fun getLatestVersion(): String {
    val versions = decodeContent()
    Timber.d("LATEST VERSION VERSIONS: $versions")
    var latestVersion = ""
    try {
      // For example, "fw1.2,fw1.1" yields "1.2"; any exception leaves the empty string.
      latestVersion = versions.split(",")[0].replace("fw", "")
      latestVersion = latestVersion.trim()
    } catch (e: Exception) {
    }
    return latestVersion
  }
  fun versionList(): List<String> = decodeContent().split(",")
}
