/*
 * Singleton action with no data of its own, one case of the sealed form action set.
 */
package com.brireto.expense

internal object ActionBusiness : ExpenseFormAction()
