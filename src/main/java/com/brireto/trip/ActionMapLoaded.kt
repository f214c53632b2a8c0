/*
 * Data-free singleton action in the sealed AddressAction hierarchy.
 */
package com.brireto.trip

object ActionMapLoaded : AddressAction()
