/*
 * Shows the intro step that asks whether to turn on automatic mileage tracking, and collects the
 * permissions that tracking needs. Enabling first checks the battery-optimization exemption on
 * Android M and later. If the exemption is missing, it queues a one-time resume check on
 * IntroCollectiveActivity and shows a dialog that can open the system setting. Once the exemption
 * is held, requestLocationPermission either enables AutoTripService right away or asks for
 * permission and checks again on resume. Every outcome ends by pushing
 * IntroSetCalendarTrackingSubview onto the shared stack.
 */
package com.brireto.login.tutorial2

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.ViewTransition
import com.brireto.R
import com.brireto.extensions.hasLocationPermission
import com.brireto.extensions.requestLocationPermission
import com.brireto.misc.dialogBatteryOptimization
import com.brireto.misc.requestDisableBatteryOptimizations
import com.brireto.trip.service.AutoTripService
import com.brireto.utilities.getPowerManager

class IntroSetTripTrackingSubview(
        val stack: ObservableStack<Pair<ViewGenerator, ViewTransition>>
) : ViewGenerator() {
  override fun generate(dependency: ActivityAccess): View {
    val context = dependency.context

    val view = LayoutInflater.from(context).inflate(R.layout.intro_mileage_tracking, null)

    val enableView = view.findViewById<View>(R.id.enable)
    val disableView = view.findViewById<View>(R.id.disable)

    // When user enables mileage auto-tracking and he is done with all permissions
    enableView.setOnClickListener {

      // isIgnoringBatteryOptimizations is only available from API 23, hence the version guard;
      // older devices, or apps already exempt, go straight to the location step.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
              && !view.context.getPowerManager().isIgnoringBatteryOptimizations(view.context.packageName)) {
        (dependency.activity as? IntroCollectiveActivity)?.oneTimeResume?.add {
          // This runs after the user comes back to the activity; if the exemption is still
          // missing, nothing happens and the user stays on this screen.
          if (view.context.getPowerManager().isIgnoringBatteryOptimizations(view.context.packageName))
            requestLocationPermission(dependency)
        }
        // The resume hook is added before the dialog opens, so a return from the system settings
        // is caught.
        requestIgnoreBatteryOptimization(dependency.context)
      } else requestLocationPermission(dependency)
    }
    disableView.setOnClickListener {
      // Turn auto-tracking off
      AutoTripService.setEnabled(view.context.applicationContext, false)

      // Go to the next step
      stack.push(IntroSetCalendarTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
    }
    return view
  }

  /**
   * Will request location permission from the user and update UI
   */
  fun requestLocationPermission(access: ActivityAccess) {
    val activity = access.activity
    // A null activity falls into the else branch, where the safe calls do nothing.
    if (activity != null && activity.hasLocationPermission()) {
      enableAutoTrackingAndGoToNext(access.context)
    } else {
      access.activity?.requestLocationPermission {
        // Disable auto-tracking anyway
        AutoTripService.setEnabled(access.context.applicationContext, false)

        // Go to the next step
        stack.push(IntroSetCalendarTrackingSubview(stack) to ViewTransition.PUSH_POP)
      }

      (access.activity as? IntroCollectiveActivity)?.oneTimeResume?.add {
        // Comparing with true treats a missing activity the same as a denied permission.
        if (access.activity?.hasLocationPermission() == true) {
          enableAutoTrackingAndGoToNext(access.context)
        }
      }
    }
  }

  /**
   * Will enable auto-tracking and go to the next screen
   */
  private fun enableAutoTrackingAndGoToNext(context: Context) {
    // Enable auto-tracking
    AutoTripService.setEnabled(context, true)

    // Go to the next step
    stack.push(IntroSetCalendarTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
  }

  /**
   * Will request to ignore battery optimization
   */
  fun requestIgnoreBatteryOptimization(context: Context) {
    // Positive leaves it to the resume hook to continue, while negative skips ahead without
    // changing the auto-tracking setting; any other button does nothing.
    context.dialogBatteryOptimization { dialog, which ->
      when (which) {
        DialogInterface.BUTTON_POSITIVE -> {
          dialog.dismiss()
          context.requestDisableBatteryOptimizations()
        }
        DialogInterface.BUTTON_NEGATIVE -> {
          dialog.dismiss()
          //Go to the next step
          stack.push(IntroSetCalendarTrackingSubview(stack) to ViewTransition.FADE_IN_OUT)
        }
      }
    }
  }
}
