/*
 * Declares the Routing singleton object, which has no members or state.
 */
package com.brireto.trip.routing

object Routing
