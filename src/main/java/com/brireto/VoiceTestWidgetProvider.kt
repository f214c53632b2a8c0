/*
 * Sets up a home-screen test widget with three buttons. One starts AutoTripForegroundService as a
 * foreground service, and the other two start VoiceTestStartService and VoiceTestStopService. On
 * every update, each widget id gets its own layout with fresh click PendingIntents.
 */
package com.brireto

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.brireto.trip.service.AutoTripForegroundService

class VoiceTestWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        context ?: return
        appWidgetIds?.forEach { appWidgetId ->
            val serviceIntent = Intent(context, AutoTripForegroundService::class.java)
            val startVoiceTestServiceIntent = Intent(context, VoiceTestStartService::class.java)
            val stopVoiceTestServiceIntent = Intent(context, VoiceTestStopService::class.java)

            // All three use request code 0 and FLAG_ONE_SHOT, but they target different services,
            // so they stay distinct PendingIntents; each can be sent only once.
            val startAutoTripServiceIntent = PendingIntent.getForegroundService(context, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT)
            val pendingStartVoiceTestIntent = PendingIntent.getService(context, 0, startVoiceTestServiceIntent, PendingIntent.FLAG_ONE_SHOT)
            val pendingStopVoiceTestIntent = PendingIntent.getService(context, 0, stopVoiceTestServiceIntent, PendingIntent.FLAG_ONE_SHOT)

            val remoteViews = RemoteViews(context.packageName, R.layout.test_widget)
            remoteViews.setOnClickPendingIntent(R.id.autoTripTest, startAutoTripServiceIntent)
            remoteViews.setOnClickPendingIntent(R.id.voiceStartTest, pendingStartVoiceTestIntent)
            remoteViews.setOnClickPendingIntent(R.id.voiceStopTest, pendingStopVoiceTestIntent)
            appWidgetManager?.updateAppWidget(appWidgetId, remoteViews)
        }
    }
}
