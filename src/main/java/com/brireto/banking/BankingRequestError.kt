/*
 * Wraps an HTTP failure as a banking error under institution id -1.
 */
package com.brireto.banking

import com.brireto.library.HttpResponseException

data class BankingRequestError(val ex: HttpResponseException) : BankingError(-1)
