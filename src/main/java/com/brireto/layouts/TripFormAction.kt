/*
 * Declares TripFormAction as a member-less sealed class, so it cannot be instantiated directly.
 */
package com.brireto.layouts

sealed class TripFormAction {
}
