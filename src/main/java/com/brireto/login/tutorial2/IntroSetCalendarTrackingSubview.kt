/*
 * Shows the calendar step of the intro flow and records the user's choice under one boolean key in
 * default shared preferences. It then pushes the bank-tracking step onto the shared stack. Enable
 * first asks for READ_CALENDAR and only stores true and advances when permission is granted;
 * disable stores false and advances without asking.
 */
package com.brireto.login.tutorial2

import android.Manifest
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R

class IntroSetCalendarTrackingSubview(val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>) : ViewGenerator() {
    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context).inflate(R.layout.intro_calendar, null)

        val enable = view.findViewById<View>(R.id.enable)
        val disable = view.findViewById<View>(R.id.disable)

        enable.setOnClickListener {
            // If the permission is refused, nothing is stored and this screen stays, so the user
            // can retry or choose disable.
            dependency.requestPermission(Manifest.permission.READ_CALENDAR) { allowed ->
                if (allowed) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(view.context)
                    prefs.edit().putBoolean("com.brireto.upload_calendar_events2", true).apply()
                    stack.push(IntroSetBankTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
                }
            }
        }

        disable.setOnClickListener {
            val prefs = PreferenceManager.getDefaultSharedPreferences(view.context)
            // apply() writes asynchronously, so pushing the next step does not wait for the disk
            // write.
            prefs.edit().putBoolean("com.brireto.upload_calendar_events2", false).apply()

            stack.push(IntroSetBankTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }

        return view
    }
}
