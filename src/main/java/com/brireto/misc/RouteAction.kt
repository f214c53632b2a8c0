/*
 * Declares an empty sealed base type with no members of its own.
 */
package com.brireto.misc

sealed class RouteAction
