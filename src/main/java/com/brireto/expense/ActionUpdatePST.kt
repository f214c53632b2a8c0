/*
 * Singleton action carrying no data, one case of the sealed form actions.
 */
package com.brireto.expense

internal object ActionUpdatePST : ExpenseFormAction()
