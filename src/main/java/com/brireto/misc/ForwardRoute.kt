/*
 * Route action holding one ViewId; as a data class, equality compares that id.
 */
package com.brireto.misc

data class ForwardRoute(val viewId: ViewId) : RouteAction()
