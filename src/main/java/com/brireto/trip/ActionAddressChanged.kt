/*
 * Singleton action holding one global, mutable address string, empty until set.
 */
package com.brireto.trip

object ActionAddressChanged : AddressAction() {
    var address = ""
}
