/*
 * Lets the user pick a firmware version for the voice device and install it. onCreate loads the
 * version list into a VersionListAdapter and registers voiceListener with the application's voice
 * manager. Tapping a version runs handleSelection, which downloads that binary with the user's
 * token and passes the decoded content to upgradeFirmware. Progress comes back through
 * onFirmwareUpdateProgress, which shows, advances or hides progressLayout on the UI thread.
 * onDestroy removes the listener only if it is still the one this screen set.
 */
package com.brireto.utilities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beltemex.butterfly.remove
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.application.getBriretoApplication
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.taxbotvoice.FirmwareBinaryResponse
import com.brireto.taxbotvoice.FirmwareVersionResponse
import com.brireto.taxbotvoice.VoiceDeviceState
import com.brireto.taxbotvoice.ble.FirmwareUpdateState
import com.brireto.taxbotvoice.ble.BriretoVoice
import com.brireto.taxbotvoice.ble.BriretoVoiceManager
import com.brireto.taxbotvoice.ble.VoiceError
import com.brireto.taxbotvoice.ble.VoiceManageImpl

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class FirmwareUtilsActivity : AppCompatActivity(){

    /**
     * Assigned in onCreate. The listener and handleSelection both use it, so neither may run
     * before onCreate.
     */
    lateinit var progressLayout : LinearLayout

    /**
     * Taken from the application in onCreate and cleared in onDestroy. Calls made through ?. are
     * skipped once it is null.
     */
    var voiceManager : BriretoVoiceManager? = null
    /**
     * This listener also receives the errors from this activity's own network callbacks, through
     * onError.
     */
    val voiceListener = object: BriretoVoice.TBVoiceListenerAdapter(){
        override fun onFirmwareUpdateProgress(state: FirmwareUpdateState) {
            // The view changes go through runOnUiThread, so they run on the main thread whichever
            // thread reports progress.
            runOnUi {
                // The bar moves only while updating is true. If updateFirmware is true and
                // updating is false, nothing in the view changes.
                if(state.updateFirmware || state.updating) {
                    Timber.d("VIEW UPDATE PROGRESS STATE: ${state.progress}")
                    Timber.d("VIEW UPDATE PROGRESS UPDATING: ${state.updating}")
                    if(state.updating){
                        findViewById<ProgressBar>(R.id.firmwareProgress).progress = state.progress
                        if(progressLayout.visibility != View.VISIBLE)
                            progressLayout.visibility = View.VISIBLE
                    }

                } else {
                    // This branch is reached only when neither flag is set. The bar is then reset
                    // to 0 and the layout hidden, whether progress is 101 or any other value.
                    if(state.progress == 101){
                        findViewById<ProgressBar>(R.id.firmwareProgress).progress = 0
                        progressLayout.visibility = View.GONE
                    } else if (!state.updateFirmware && !state.updating){
                        findViewById<ProgressBar>(R.id.firmwareProgress).progress = 0
                        progressLayout.visibility = View.GONE
                    }
                }
            }
        }

        override fun onDeviceStateUpdate(state: VoiceDeviceState) {
            super.onDeviceStateUpdate(state)
            println("$$$ " + state)
        }
    }

    /**
     * The adapter shows this single entry until the latest-version request succeeds and
     * setVersions replaces it.
     */
    var firmwareVersions : List<String> = listOf("Loading")
    private val firmwareApi = API.getInstance().firmwareApi
    /**
     * Filled in onCreate from the current Realm user and sent with every firmware download.
     */
    var token = ""
    /**
     * Stays "" when the intent has no extras, and becomes "oops" when the extras lack
     * "currentFirmware". The value is passed to the adapter.
     */
    var currentVersion = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_utils)
        progressLayout = findViewById(R.id.progressLayout)
        token = User.tokenString(User.getCurrent(BriretoApplication.getRealm(this)))
        intent?.extras?.let {
            currentVersion = it.getString("currentFirmware") ?: "oops"
        }
        println("@@@ " + savedInstanceState)
        this.voiceManager = this.getBriretoApplication().getVoiceManager()
        // Each selection in the list calls handleSelection with that version label.
        val adapter = VersionListAdapter(currentVersion, firmwareVersions) {
            handleSelection(it)
        }
        findViewById<RecyclerView>(R.id.versionList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.versionList).adapter = adapter

        // The request is asynchronous. Retrofit delivers its callbacks on the Android main thread,
        // so they can update the adapter directly.
        firmwareApi.getLatestVersion().enqueue(object : Callback<FirmwareVersionResponse> {
            override fun onResponse(
                call: Call<FirmwareVersionResponse>,
                response: Response<FirmwareVersionResponse>
            ) {
                Timber.d("FIRMWARE RESPONSE SUCCESS " + response.isSuccessful)
                if(response.isSuccessful){
                    // body()!! throws if a successful response has no body.
                    firmwareVersions = response.body()!!.versionList()
                    println("$$$ Received: " + firmwareVersions)
                    adapter.setVersions(firmwareVersions)
                } else {
                    println("$$$ Not successful")
                    // A failed version request is reported the same way as a device error, through
                    // voiceListener.onError.
                    voiceListener.onError(VoiceError.FIRMWARE_VERSION_REQUEST_ERROR)
                }
            }

            override fun onFailure(call: Call<FirmwareVersionResponse>, t: Throwable) {
                println("$$$ Request failed")
                voiceListener.onError(VoiceError.FIRMWARE_VERSION_REQUEST_ERROR)
            }
        })
        voiceManager?.setListener(voiceListener, false)

    }

    override fun onDestroy() {
        // Only this screen's own listener is dropped; one set since, such as the trip service's, stays.
        val manager = voiceManager
        // The cast is needed to read voiceListener, and === compares identity. With any other
        // manager type, or a listener that has already been replaced, nothing is changed.
        if (manager is VoiceManageImpl && manager.voiceListener === voiceListener) {
            // An empty adapter is installed, so the manager stops calling into this destroyed
            // activity.
            manager.setListener(object : BriretoVoice.TBVoiceListenerAdapter() {}, false)
        }
        voiceManager = null
        super.onDestroy()
    }

    fun handleSelection(version: String){
        println("$$$ selected version $version")
        // The layout is shown before the download starts, so the user sees progress even if the
        // device never reports any.
        progressLayout.visibility = View.VISIBLE
        findViewById<TextView>(R.id.progressTitle).text = "Retrieving Firmware..."
        firmwareApi.getFirmware(token, version.remove(" ")).enqueue(object: Callback<FirmwareBinaryResponse>{
            override fun onResponse(
                call: Call<FirmwareBinaryResponse>,
                response: Response<FirmwareBinaryResponse>
            ) {
                if(response.isSuccessful){
                    findViewById<TextView>(R.id.progressTitle).text = "Updating Firmware..."
                    // If voiceManager is already null, the downloaded firmware is not installed.
                    // Otherwise progress arrives later through onFirmwareUpdateProgress.
                    voiceManager?.upgradeFirmware(response.body()!!.decodeContent())
                } else {
                    // This message covers an HTTP error response. onFailure below covers a request
                    // that could not complete, and each shows different text.
                    findViewById<TextView>(R.id.progressTitle).text = "Error Retrieving Firmware. Check connection to Voice device and try again."
                    println("$$$ " + response.body() + ", " + response.errorBody() + ", " + response.message())
                    voiceListener.onError(VoiceError.FIRMWARE_BINARY_REQUEST_ERROR)
                }
            }

            override fun onFailure(call: Call<FirmwareBinaryResponse>, t: Throwable) {
                findViewById<TextView>(R.id.progressTitle).text = "Error Retrieving Firmware. Check internet connection and try again."
                voiceListener.onError(VoiceError.FIRMWARE_BINARY_REQUEST_ERROR)
            }
        })
    }

    /**
     * runOnUiThread runs the function at once when called on the main thread and posts it there
     * otherwise.
     */
    private fun runOnUi(function: () -> Unit) {
        runOnUiThread {
            function()
        }
    }
}
