package com.brireto.expense

/**
 * Sealed base type with no members, whose subclasses form a closed set.
 */
sealed class MeetingsEvent
