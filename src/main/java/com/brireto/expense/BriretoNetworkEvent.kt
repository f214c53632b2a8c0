package com.brireto.expense

/* Network event */
sealed class BriretoNetworkEvent : MeetingsEvent()
