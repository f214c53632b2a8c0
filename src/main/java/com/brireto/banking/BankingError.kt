/*
 * Common base for banking problems, each keyed by an institution id.
 */
package com.brireto.banking

sealed class BankingError(val institutionId: Long)
