/*
 * Singleton action with no data, one case of the sealed form action set.
 */
package com.brireto.expense

internal object ActionReceipt : ExpenseFormAction()
