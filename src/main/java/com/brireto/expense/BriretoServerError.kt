/*
 * Network event that wraps a Retrofit response whose body type is unknown.
 */
package com.brireto.expense

import retrofit2.Response

data class BriretoServerError(val response: Response<*>) : BriretoNetworkEvent()
