/*
 * Looks up the audio, notification and power services on a Context and casts each to its manager
 * type. The power lookup is written as an extension on Context.
 */
package com.brireto.utilities

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager

fun getAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

fun getNotificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun Context.getPowerManager(): PowerManager =
        getSystemService(Context.POWER_SERVICE) as PowerManager
