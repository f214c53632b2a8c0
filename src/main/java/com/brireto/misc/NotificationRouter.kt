/*
 * Keeps one pending notification route, handed out once. A screen calls getRouteAction with its
 * ViewId. The owning screen gets PerformRouteAction, which clears the route; any other screen gets
 * ForwardRoute to the owner, or to ViewId.EMPTY if none.
 */
package com.brireto.misc

import com.brireto.misc.NotificationRoute.*

object NotificationRouter {
    private var route: NotificationRoute? = null

    fun hasRoute(): Boolean {
        return route != null
    }

    fun getRouteAction(viewId: ViewId): RouteAction {
        return route?.let {
            if (viewId == it.viewId) {
                consumeRoute()
            } else {
                ForwardRoute(it.viewId)
            }
        } ?: ForwardRoute(ViewId.EMPTY)
    }

    fun setRoute(route: String) {
        // Unknown strings become EMPTY_ROUTE rather than null, so hasRoute is still true and
        // screens are forwarded to ViewId.EMPTY.
        this.route = when (route) {
            AUTO_TRIP.value -> AUTO_TRIP
            ADD_BANK.value -> ADD_BANK
            ADD_EMAIL.value -> ADD_EMAIL
            FIRST_SMART_MATCH.value -> FIRST_SMART_MATCH
            UPLOAD_RECEIPT.value -> UPLOAD_RECEIPT
            PREVIOUS_REPORTS.value -> PREVIOUS_REPORTS
            RATE_APP.value -> RATE_APP
            REFER_FRIEND.value -> REFER_FRIEND
            else -> EMPTY_ROUTE
        }
    }

    private fun consumeRoute(): RouteAction {
        val action = PerformRouteAction(route!!)
        route = null
        return action
    }
}
