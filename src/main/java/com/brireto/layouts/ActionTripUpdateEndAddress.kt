/*
 * Declares ActionTripUpdateEndAddress as a stateless TripFormAction singleton, one shared
 * instance.
 */
package com.brireto.layouts

object ActionTripUpdateEndAddress : TripFormAction()
