/*
 * Declares ActionTripCancel as a stateless singleton of TripFormAction, one shared instance.
 */
package com.brireto.layouts

object ActionTripCancel : TripFormAction()
