/*
 * Marks an institution whose detailStatus is not Good, which statusForInstitution reports as
 * error.
 */
package com.brireto.banking

class BankingErrorCritical(institutionId: Long) : BankingError(institutionId)
