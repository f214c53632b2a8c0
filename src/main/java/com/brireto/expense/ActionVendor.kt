/*
 * Singleton action carrying no data, one member of the sealed form actions.
 */
package com.brireto.expense

internal object ActionVendor : ExpenseFormAction()
