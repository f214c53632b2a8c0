/*
 * Single data-free network event that SmartMeetings emits before repository work starts.
 */
package com.brireto.expense

object BriretoNetworkLoading : BriretoNetworkEvent()
