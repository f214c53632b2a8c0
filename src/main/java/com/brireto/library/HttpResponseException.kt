package com.brireto.library

/**
 * A server answer that was not successful. Not an IOException, so callers can tell it from a
 * network failure.
 */
class HttpResponseException(val code: Int, val body: String) : Exception("HTTP $code: $body")
