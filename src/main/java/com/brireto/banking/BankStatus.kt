/*
 * Health levels for one institution; statusForInstitution never returns BANK_STATUS_CREATED.
 */
package com.brireto.banking

enum class BankStatus {
	BANK_STATUS_OK,
	BANK_STATUS_WARNING,
	BANK_STATUS_ERROR,
	BANK_STATUS_CREATED
}
