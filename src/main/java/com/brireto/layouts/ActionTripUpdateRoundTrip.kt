/*
 * Declares ActionTripUpdateRoundTrip as a stateless TripFormAction singleton, one shared instance.
 */
package com.brireto.layouts

object ActionTripUpdateRoundTrip : TripFormAction()
