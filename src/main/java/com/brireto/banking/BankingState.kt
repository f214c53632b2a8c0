/*
 * Immutable snapshot of institutions, their sorted errors, the last network error and pending ids,
 * with queries per institution. Changes produce new copies through networkError and requestError,
 * and both clear the pending list. Each lookup takes the first institution with a matching id and
 * falls back to false, or to "Bank" for the name, when none matches.
 */
package com.brireto.banking

import com.brireto.library.HttpResponseException
import com.brireto.model.Institution

data class BankingState(
		val institutions: List<Institution>,
		val bankingErrors: List<BankingError>,
		val networkError: Throwable?,
		val pendingBanks: List<Long>
) {

	fun networkError(error: Throwable): BankingState {
		return BankingState(institutions, bankingErrors, error, arrayListOf())
	}

	/**
	 * Critical outranks warning: a single critical error among several makes the status ERROR, and
	 * no errors means OK.
	 */
	fun statusForInstitution(institutionId: Long): BankStatus {
		val errors = bankingErrors.filter { it.institutionId == institutionId }
		return when {
			errors.isEmpty() -> BankStatus.BANK_STATUS_OK
			errors.any { it is BankingErrorCritical } -> BankStatus.BANK_STATUS_ERROR
			else -> BankStatus.BANK_STATUS_WARNING
		}
	}

	fun requestError(ex: HttpResponseException): BankingState {
		// Drops all per-institution errors, keeping only the request error.
		return BankingState(institutions, arrayListOf(BankingRequestError(ex)), networkError, arrayListOf())
	}

	fun bankNameFor(institutionId: Long): String {
		return institutions.firstOrNull { it.institutionId == institutionId }?.institutionName ?: "Bank"
	}

	fun accountsLinkedFor(institutionId: Long): Boolean {
		return institutions.firstOrNull { it.institutionId == institutionId }?.accountsLinked() ?: false
	}

	fun linkedAccountsWithoutBusiness(institutionId: Long): Boolean {
		return institutions.firstOrNull { it.institutionId == institutionId }?.linkedAccountsWithoutBusiness() ?: false
	}

	fun hasAccounts(institutionId: Long): Boolean {
		return institutions.firstOrNull { it.institutionId == institutionId }?.hasAccounts() ?: false
	}
}
