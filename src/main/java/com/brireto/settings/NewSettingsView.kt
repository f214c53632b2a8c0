/*
 * Builds the settings screen: it inflates view_new_settings, routes taps on its rows to other
 * screens through the container, and lets the user choose between a US and a Canadian location.
 * The chosen location is kept in localVariables as cash and distance units. The radio group, the
 * flag image and saveSettings all read or write that one object, and saveSettings saves it to the
 * container's realm. Pausing the screen saves settings unless logout has been tapped. The version
 * label gets a VersionClickListener that counts taps in versionClicks.
 */
package com.brireto.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.brireto.R
import com.brireto.application.getBriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.expense.CategoriesView
import com.brireto.income.SalesCategoriesView
import com.brireto.library.Utils
import com.brireto.login.ResetPasswordView
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.misc.NotificationRoute
import com.brireto.misc.NotificationRouter
import com.brireto.misc.PerformRouteAction
import com.brireto.misc.ViewId
import com.brireto.model.SettingsVariables
import com.brireto.realm.Constants
import com.brireto.realm.Variables
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.BriretoSession
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.taxbotvoice.ui.BriretoVoicePairView
import com.brireto.ui.ConfirmationDialog

class NewSettingsView(context: Context, container: ViewContainer, arguments: Bundle?) : BaseContainedView(context, container, arguments) {
    /**
     * Settings object shared by the flag, the radio group and saveSettings; cash_unit "USD" means
     * US, and any other value is treated as Canada.
     */
    private val localVariables: SettingsVariables = Variables.getCurrent(mContext)
    private var voice: BriretoVoiceManager = context.getBriretoApplication().voiceManager
    private var loggingOut = false
    /**
     * Left public so VersionClickListener can increment it; it is never reset here.
     */
    var versionClicks = 0

    /**
     * One lambda serves every id registered in setupClickListener; an id not handled below throws,
     * so any new row needs a branch here as well as in that list.
     */
    private val clickListener = { v: View ->
        when (v.id) {
            R.id.logout -> this.logoutClicked()
            R.id.syncEmail,
            R.id.manageVehicles,
            R.id.manageOdometers,
            R.id.manageBanks,
            R.id.manageBusinesses,
            R.id.manageIncomeCategories,
            R.id.manageExpenseCategories,
            R.id.manageBriretoVoice, R.id.trackingSettings,
            R.id.subscriptionDetails,
            R.id.changePassword -> {
                // The voice row has its own handler; every other id in this group maps to a view
                // class that is pushed on the container.
                when(v.id){
                    R.id.manageBriretoVoice -> {
                        manageVoiceClicked()
                    }
                    else -> {
                        val viewToGoTo = when (v.id) {
                            R.id.syncEmail -> SyncEmailView::class.java
                            R.id.manageVehicles -> VehiclesView::class.java
                            R.id.manageOdometers -> OdometersView::class.java
                            R.id.manageBanks -> ManageBanksView::class.java
                            R.id.manageIncomeCategories -> SalesCategoriesView::class.java
                            R.id.manageExpenseCategories -> CategoriesView::class.java
                            R.id.manageBusinesses -> BusinessesView::class.java
                            R.id.trackingSettings -> AutoTripSettingsView::class.java
                            R.id.subscriptionDetails -> SubscriptionDetailsView::class.java
                            R.id.changePassword -> ResetPasswordView::class.java
                            else -> throw RuntimeException("Invalid view ID")
                        }
                        container.goTo(viewToGoTo, BaseViewContainerActivity.pushPop)
                    }
                }
            }
            // The back button id comes from the maps library's resources, not the app's R.
            com.beltemex.butterfly.maps.R.id.back -> container.containerActivity.onBackPressed()
            else -> throw RuntimeException("Invalid view ID")
        }

    }

    init {
        View.inflate(context, R.layout.view_new_settings, this)

        // setupRadioGroup attaches the listener before updateRadioGroup checks a button, so an
        // initial check reaches the listener; when cash_unit already matches that button, nothing
        // is saved.
        setupClickListener()
        setupRadioGroup()
        updateFlagImage()

        val versionNameTV = findViewById<TextView>(R.id.versionName)

        val pm = mContext.packageManager
        // Flags 0 asks only for basic package info, which is enough to read versionName.
        val pkgInfo = pm.getPackageInfo(mContext.packageName, 0)
        val versionName = pkgInfo.versionName
        versionNameTV.text = versionName
        versionNameTV.setOnClickListener(VersionClickListener(this, mContext))
    }

    /**
     * Opens BriretoVoicePairView whether or not voice.currentDevice() is empty.
     */
    private fun manageVoiceClicked(){
        if(voice.currentDevice().isEmpty()) {
            //no brireto voice device connected yet
            container.goTo(BriretoVoicePairView::class.java, BaseViewContainerActivity.pushPop)
        }else{
            container.goTo(BriretoVoicePairView::class.java, BaseViewContainerActivity.pushPop)
        }
    }

    private fun setupClickListener() {
        listOf(
            R.id.manageOdometers,
            R.id.manageVehicles,
            R.id.manageBanks,
            R.id.manageBusinesses,
            R.id.manageExpenseCategories,
            R.id.manageIncomeCategories,
            R.id.manageBriretoVoice,
            R.id.trackingSettings,
            R.id.syncEmail,
            R.id.subscriptionDetails,
            R.id.changePassword,
            R.id.logout,
            com.beltemex.butterfly.maps.R.id.back
        ).forEach {
            println("ADD CLICK LISTENER")
            // Each listed id must exist in the inflated layout, or setOnClickListener is called on
            // a null view and throws.
            findViewById<View>(it).setOnClickListener(clickListener)
        }
    }

    private fun setupRadioGroup() {
        // Saves only when the checked country differs from the stored cash_unit; for example, with
        // cash_unit "USD", picking Canada saves and shows the Canadian flag, while picking US
        // again does nothing.
        findViewById<RadioGroup>(R.id.locationSettings).setOnCheckedChangeListener { _, i ->
            val cash_unit = localVariables.cash_unit
            if (i == R.id.locationUsSettings && cash_unit != "USD") {
                saveSettings()
                updateFlagImage()
            } else if (i == R.id.locationCaSettings && cash_unit != "CAD") {
                saveSettings()
                updateFlagImage()
            }
        }
        updateRadioGroup()
    }

    /**
     * Every cash_unit other than "USD", including an empty one, shows the Canadian flag.
     */
    private fun updateFlagImage() {
        if (localVariables.cash_unit == "USD") {
            findViewById<ImageView>(R.id.locationFlag).setImageResource(R.drawable.flag_usa)
        } else {
            findViewById<ImageView>(R.id.locationFlag).setImageResource(R.drawable.flag_canada)
        }
    }

    private fun updateRadioGroup() {
        if (localVariables.cash_unit == "USD") {
            findViewById<RadioGroup>(R.id.locationSettings).check(R.id.locationUsSettings)
        } else {
            findViewById<RadioGroup>(R.id.locationSettings).check(R.id.locationCaSettings)
        }
    }

    override fun onResume() {
        super.onResume()
        // A route for this screen opens the screen for its task and is cleared.
        val action = NotificationRouter.getRouteAction(ViewId.SETTINGS)
        // Only the ADD_BANK and ADD_EMAIL routes open a screen; other actions and routes are
        // ignored.
        if (action is PerformRouteAction) {
            when (action.route) {
                NotificationRoute.ADD_BANK -> container.goTo(ManageBanksView::class.java, BaseViewContainerActivity.pushPop)
                NotificationRoute.ADD_EMAIL -> container.goTo(SyncEmailView::class.java, BaseViewContainerActivity.pushPop)
                else -> {}
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Once logout has been tapped, even if it stopped at the sync-wait toast, later pauses of
        // this view skip saving.
        if (!loggingOut)
            saveSettings()
    }

    /**
     * Reads the checked button instead of cash_unit. For example, switching US to Canada sets
     * distance_unit "km", cash_unit "CAD" and flags FLAG_DIRTY; an unchanged choice leaves all
     * three fields alone.
     */
    private fun saveSettings() {
        when (findViewById<RadioGroup>(R.id.locationSettings).checkedRadioButtonId) {
            R.id.locationCaSettings -> if (localVariables.cash_unit != "CAD") {
                localVariables.distance_unit = "km"
                localVariables.cash_unit = "CAD"
                // flags is replaced by FLAG_DIRTY, not combined with its earlier bits.
                localVariables.flags = Constants.FLAG_DIRTY
            }
            R.id.locationUsSettings -> if (localVariables.cash_unit != "USD") {
                localVariables.distance_unit = "mi"
                localVariables.cash_unit = "USD"
                localVariables.flags = Constants.FLAG_DIRTY
            }
            else -> {
            }
        }
        // Runs on every call, so each pause writes the object and pushes the user even when
        // nothing changed.
        saveLocalVariables()
    }

    private fun saveLocalVariables() {
        localVariables.save(container.realm)
        Utils.pushUser(context)
    }

    private fun logoutClicked() {
        loggingOut = true

        // While a background sync runs, logout only asks the sync to stop and shows a toast; the
        // user must tap logout again to get the confirmation dialog.
        if (BriretoBackgroundSyncService.sSyncing) {
            Toast.makeText(context, R.string.wait_for_sync_will_logout, Toast.LENGTH_LONG).show()
            BriretoBackgroundSyncService.stopSync = true
            return
        }
        ConfirmationDialog(this, this.resources.getString(R.string.label_log_out), this.resources.getString(R.string.message_logout),
            Runnable {
                // Session data is cleared first, then the intro screen opens with the navigation
                // history cleared.
                BriretoSession.getInstance(context).clearData()
                container.goToAndClearHistory(IntroCollectiveActivity::class.java)
            }
        ).show()
    }

    companion object
}
