/*
 * Shows the voice settings entry screen: with no linked device it shows a description and
 * instructions, and with one it hides them. It implements the pairing View contract with its own
 * VoicePairPresenter but reacts only to onStateUpdate. The scan button opens BriretoVoicePairView
 * with the scan-immediately flag and closes this screen half a second later. The info button opens
 * a page in a Custom Tab.
 */
package com.brireto.taxbotvoice.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.polidea.rxandroidble2.RxBleClient
import com.brireto.R
import com.brireto.application.getBriretoApplication
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.realm.User
import com.brireto.taxbotvoice.BriretoVoiceDevice
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.VoiceError

import java.util.regex.Pattern

class BriretoVoiceSettings: BaseContainedView, BriretoVoicePair.View {
    private lateinit var presenter: BriretoVoicePair.Presenter
    /**
     * Read while either constructor builds the presenter, so the container's realm and a current
     * user must be available by then.
     */
    private val tokenString: String by lazy {
        User.tokenString(User.getCurrent(this.container.realm))
    }

    /**
     * Used for inflation from layout XML; it repeats the setup of the container constructor below,
     * so a change must be made in both.
     */
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        View.inflate(context, R.layout.view_voice_settings, this)
        val firmwareApi = mContext.getBriretoApplication().firmwareApi
        val voiceInventory = mContext.getBriretoApplication().voiceInventory
        val voiceManager = this.context.getBriretoApplication().voiceManager
        presenter = VoicePairPresenter(voiceManager, voiceInventory, this, firmwareApi, tokenString)

        findViewById<Button>(R.id.scanForVoice).setOnClickListener {
            val bundle = Bundle()
            // Flag handed to BriretoVoicePairView in its arguments bundle.
            bundle.putBoolean("com.brireto.voice.SCAN_IMMEDIATELY", true)
            container.goTo(BriretoVoicePairView::class.java, bundle, BaseViewContainerActivity.pushPop)
            // Finishing 500 ms later means this screen closes only after the pair view has been
            // requested.
            postDelayed({
                finish()
            }, 500)
        }

        findViewById<Button>(R.id.moreInfo).setOnClickListener {
            // Opens the info page in a Custom Tab whose toolbar uses the brand's dark blue.
            val customTabsIntent = CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this.context, R.color.briretoDarkBlue))
                            .build()
            customTabsIntent.launchUrl(this.context, Uri.parse("https://voice-info.example/voice"))
        }
    }

    /**
     * Used when a ViewContainer creates the screen; the arguments bundle is not read here.
     */
    constructor(context: Context?, container: ViewContainer?, arguments: Bundle?): super(context, container, arguments) {
        View.inflate(context, R.layout.view_voice_settings, this)
        val firmwareApi = mContext.getBriretoApplication().firmwareApi
        val voiceInventory = mContext.getBriretoApplication().voiceInventory
        val voiceManager = this.context.getBriretoApplication().voiceManager
        presenter = VoicePairPresenter(voiceManager, voiceInventory, this, firmwareApi, tokenString)

        findViewById<Button>(R.id.scanForVoice).setOnClickListener {
            val bundle = Bundle()
            // Same value as BriretoVoicePairView.SCAN_IMMEDIATELY, which the pair view checks in
            // init to start scanning at once.
            bundle.putBoolean("com.brireto.voice.SCAN_IMMEDIATELY", true)
            this.container.goTo(BriretoVoicePairView::class.java, bundle, BaseViewContainerActivity.pushPop)
            postDelayed({
                finish()
            }, 500)
        }

        findViewById<Button>(R.id.moreInfo).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this.context, R.color.briretoDarkBlue))
                            .build()
            customTabsIntent.launchUrl(this.context, Uri.parse("https://voice-info.example/voice"))
        }
    }

    /**
     * This screen ignores device, error, firmware, bond and BLE callbacks; only onStateUpdate
     * changes the layout.
     */
    override fun onDeviceListUpdated(list: List<BriretoVoiceDevice>) {
    }

    override fun onDeviceUpdated(device: BriretoVoiceDevice) {
    }

    override fun onError(voiceError: VoiceError) {
    }

    override fun onDeviceStateUpdate(state: VoiceDeviceState) {
    }

    override fun onNameDevice(device: BriretoVoiceDevice) {
    }

    override fun onFirmwareProgress(progress: FirmwareUpdateState) {
    }

    override fun onBleCommunicationIssue() {
    }

    override fun onBondRepairNeeded(macAddress: String) {
    }

    override fun onBondCleared(showWarning: Boolean) {
    }

    override fun onStateUpdate(state: BriretoVoiceState) {
        // An empty deviceAddress counts as no linked device. The views change directly, with no
        // UI-thread hop, so this must be called on the main thread.
        if (state.deviceAddress.isEmpty()) {
            showNoDeviceLayout()
        } else {
            showDevicePairedLayout()
        }
    }

    private fun showDevicePairedLayout() {
        findViewById<TextView>(R.id.voiceSettingsDescription).visibility = View.GONE
        findViewById<TextView>(R.id.instructions).visibility = View.GONE
    }

    private fun showNoDeviceLayout() {
        findViewById<TextView>(R.id.voiceSettingsDescription).visibility = View.VISIBLE
        findViewById<TextView>(R.id.instructions).visibility = View.VISIBLE
    }

    override fun processBleState(state: RxBleClient.State) {
    }

    private fun initializeSpans() {
        // Phrases are lowercased so they can be looked up in the lowercased instruction text.
        val spanText = listOf(R.string.scan_brireto_voice, R.string.personal, R.string.business, R.string.pair).map {
                    resources.getString(it).lowercase()
                }

        val businessString = resources.getString(R.string.business)

        // Handler() binds to the calling thread's looper; the built text is posted to it and set
        // on a later pass.
        val backgroundHandler = Handler()
        val originalText = findViewById<TextView>(R.id.instructions).text.toString()
        val spannableText = SpannableString(originalText)

        val briretoDarkBlue = ContextCompat.getColor(context, R.color.briretoDarkBlue)
        val businessColor = ContextCompat.getColor(context, R.color.businessColor)

        spanText.forEach { text ->

            val span = when (text == businessString) {
                true -> ForegroundColorSpan(businessColor)

                false -> ForegroundColorSpan(briretoDarkBlue)
            }

            val pattern = Pattern.compile(text)
            val matcher = pattern.matcher(originalText.lowercase())
            spannableText.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_INTERMEDIATE)
        }

        backgroundHandler.post {
            findViewById<TextView>(R.id.instructions).text = spannableText
        }
    }
}
