/*
 * Singleton action carrying no data, part of the sealed form action set.
 */
package com.brireto.expense

internal object ActionCategory : ExpenseFormAction()
