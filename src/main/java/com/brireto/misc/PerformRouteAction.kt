/*
 * Action NotificationRouter returns when the asking screen owns the pending route.
 */
package com.brireto.misc

data class PerformRouteAction(
        val route: NotificationRoute
) : RouteAction()
