package com.brireto.ui.recyclerview

import com.brireto.realm.Business

/**
 * What a list of unclassified cards does when a card is moved, swiped or tapped.
 */
interface ClassifiableTouchHelperAdapter<T> {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun getItem(position: Int): T?
    fun saveAsBusiness(item: T)
    fun saveAsPersonal(item: T)
    fun saveAsPersonal(item: T, business: Business)
    fun requestEdit(item: T)
}
