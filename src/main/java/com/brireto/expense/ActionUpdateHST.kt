/*
 * Singleton action with no data, one member of the sealed form actions.
 */
package com.brireto.expense

internal object ActionUpdateHST : ExpenseFormAction()
