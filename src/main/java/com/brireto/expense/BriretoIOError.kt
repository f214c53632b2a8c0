/*
 * Single shared network event instance that carries no data of its own.
 */
package com.brireto.expense

object BriretoIOError : BriretoNetworkEvent()
