@file:JvmName("VoiceDebugLogKt")

package com.brireto.taxbotvoice

import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Preferences key for the JSON trip log map, removed by clearLog.
 */
const val VOICE_DEBUG_KEY = "com.brireto.VOICE_DEBUG"
val dateTimeFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)

// Gson type of the persisted trip id -> log map
internal val type: Type = object : TypeToken<MutableMap<Long, TripLog>>() {}.type
