package com.brireto.expense

/**
 * Sealed base, so a when over its objects can be exhaustive.
 */
sealed class ExpenseFormAction
