/*
 * Stateless singleton action in the sealed AddressAction set, carrying no data.
 */
package com.brireto.trip

object ActionAddressCancel : AddressAction()
