/*
 * Wraps one Location appended to a manual trip, emitted by TripService.
 */
package com.brireto.trip.service

import android.location.Location

class ManualTripUpdateEvent(val location: Location)
