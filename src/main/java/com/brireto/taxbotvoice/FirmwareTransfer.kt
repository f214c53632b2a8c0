/*
 * Progress value emitted by the BLE firmware transfer observable.
 */
package com.brireto.taxbotvoice

data class FirmwareTransfer(
  val progress: Int
)
