/*
 * Sealed root of the address actions, so a when over its singletons can be exhaustive.
 */
package com.brireto.trip

sealed class AddressAction
