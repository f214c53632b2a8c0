/*
 * Singleton action whose address field is global state, overwritten by any writer.
 */
package com.brireto.trip

object ActionAddressSave : AddressAction() {
    var address = ""
}
