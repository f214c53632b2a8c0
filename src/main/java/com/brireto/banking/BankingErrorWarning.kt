/*
 * Non-fatal institution problem; accountId is -1 when no single account applies.
 */
package com.brireto.banking

class BankingErrorWarning(institutionId: Long, val accountId: Long, val resId: Int) : BankingError(institutionId)
