/*
 * Meetings event holding an Int message; SmartMeetings passes a string resource id.
 */
package com.brireto.expense

data class UserError(val message: Int) : MeetingsEvent()
