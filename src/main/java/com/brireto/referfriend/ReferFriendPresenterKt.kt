/*
 * Finds the first stored contact whose phone number exactly equals the given one; a null number
 * gives null.
 */
package com.brireto.referfriend

import com.brireto.dataproviders.localstorage.LocalStorage
import com.brireto.realm.Contact

fun LocalStorage<Contact>.getItem(phoneNumber: String?): Contact? {
    if (phoneNumber == null) {
        return null
    }

    return getItems().firstOrNull { it.phoneNumber == phoneNumber }
}
