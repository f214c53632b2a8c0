/*
 * Refreshes the trip tracking bar on every broadcast. For the TRIP_SAVED action it also posts
 * updateData to the view's queue, so it runs later on the UI thread.
 */
package com.brireto.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class HomeViewReceiver(val homeView: HomeView) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        homeView.updateTripTrackingBar()
        if (intent.action == "com.brireto.trip.service.TRIP_SAVED") {
            println("UPDATE DATA TRIP FINISH")
            homeView.post(object : Runnable {
                override fun run() {
                    homeView.updateData()
                }

            })
        }
    }
}
