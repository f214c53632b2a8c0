/*
 * Singleton action with no data, one member of the sealed form action set.
 */
package com.brireto.expense

internal object ActionUpdatePurpose : ExpenseFormAction()
