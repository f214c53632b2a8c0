/*
 * Classification action whose isPersonal flag lives on the singleton, so every sender shares it.
 */
package com.brireto.expense

internal object ActionUpdateClassification : ExpenseFormAction() {
    var isPersonal: Boolean = false
}
