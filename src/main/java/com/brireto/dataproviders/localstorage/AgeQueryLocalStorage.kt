/*
 * Adds to LocalStorage a lookup of items newer than a given Long threshold.
 */
package com.brireto.dataproviders.localstorage

interface AgeQueryLocalStorage<T> : LocalStorage<T> {
    fun getItemsNewerThan(newerThan: Long): List<T>
}
