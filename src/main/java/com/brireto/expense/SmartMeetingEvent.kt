/*
 * Sealed subtype of network events that declares no members of its own.
 */
package com.brireto.expense

sealed class SmartMeetingEvent : BriretoNetworkEvent()
