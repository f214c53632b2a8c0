/*
 * Hosts one contained view and forwards navigation, permission results, activity results and
 * lifecycle callbacks to it. Navigation methods turn a target class into an intent: contained-view
 * classes open through ViewContainerActivity or ModalViewContainerActivity with the class name in
 * the extras, activity classes start directly, and view generators go through BriretoVGActivity. A
 * four-entry animation array splits into an opening pair, applied right after the launch, and a
 * closing pair, stored in the extras. The activity binds a custom tabs service between onStart and
 * onStop, listens for Bluetooth bond changes, and holds a Realm instance from onCreate to
 * onDestroy. Top-level helpers open the banking widget from a server-provided URL and request
 * storage permissions.
 */
package com.brireto.baseui

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.app.ActivityCompat
import com.beltemex.butterfly.android.AccessibleActivity
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.misc.NotificationRouter
import io.realm.Realm
import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.JsonObject
import com.brireto.library.HttpResponseException
import com.brireto.library.BriretoCrashLogger
import com.brireto.server.API
import com.brireto.settings.MXBankWidgetVG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class BaseViewContainerActivity: AccessibleActivity(),
    ViewContainer {

    /**
     * True only while the custom tabs service is bound; set by the connection callbacks and reset
     * in onStop.
     */
    open var isTabServiceConnected = false

    private val connection = object :
        CustomTabsServiceConnection() {

        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            client: CustomTabsClient
        ) {
            // Warms up the browser process as soon as the binding succeeds, so a later tab opens
            // faster.
            client.warmup(0L)
            this@BaseViewContainerActivity.isTabServiceConnected = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@BaseViewContainerActivity.isTabServiceConnected = false
        }
    }




    //Receiver for Bluetooth Bond State

    val receiver = object : BroadcastReceiver() {



        override fun onReceive(context: Context?, intent: Intent?) {

            // A null intent is ignored. A pairing-request broadcast also reaches this receiver,
            // but it matches no branch and is dropped.
            intent?.let { received ->
                    when (received.action) {
                        BluetoothDevice.ACTION_BOND_STATE_CHANGED -> handleBondStateChanged(received)
                    }
                }
            }
        }


    override fun requestPermission(code: Int, permission: String) {
        // The explicit super<ViewContainer> selects the interface's default body for this member.
        super<ViewContainer>.requestPermission(code, permission)
    }

    override val containerActivity: AppCompatActivity
        get() = this


/**
 * Logging only: prints the raw intent and its extra keys, then the decoded bond state.
 */
private fun handleBondStateChanged(intent: Intent){

    intent.toString().let {
        printBleBondUpdate(it)
    }
    printBleBondUpdate(intent.extras?.keySet().toString())

    // A missing EXTRA_BOND_STATE reads as -1, and any unlisted value matches no branch, so only
    // the line "HERE" is printed.
    when(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)){
        BluetoothDevice.BOND_NONE->println("BOND: NONE")
        BluetoothDevice.BOND_BONDED->println("BOND: BONDED")
        BluetoothDevice.BOND_BONDING->println("BOND: BONDING")
    }
    println("HERE")
}

private fun printBleBondUpdate(s:String){
    println("BLE BOND: $s")
}


    /**
     * Null until something assigns it. Every forwarded callback uses a safe call, so with no view
     * those callbacks are ignored.
     */
    override var containedView: BaseContainedView? = null

    /**
     * Assigned in onCreate and closed in onDestroy. Reading it before onCreate throws because it
     * is lateinit.
     */
    override lateinit var realm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        this.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST))
        realm = BriretoApplication.getRealm(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that checkForClickAction in the following onResume sees
        // the new extras and not those of the first launch.
        setIntent(intent)
    }


    fun loadContacts(){
        startService(Intent(this, com.brireto.referfriend.ContactService::class.java))
    }

    private fun checkForClickAction(){
        println( "intent extras ${intent.extras?.keySet()}")
        // The extra is removed once read, so the route runs once per tap.
        if(intent.hasExtra("click_action")){
            // The !! assumes the extra holds a String. The router receives the value before the
            // extra is removed.
            NotificationRouter.setRoute(intent.getStringExtra("click_action")!!)
            intent.removeExtra("click_action")
        }
    }

    override fun goToAndClearHistory(activityOrView: Class<*>) {
        goToAndClearHistory(activityOrView, Bundle())
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the current task, so the target becomes its only
     * activity. A class that is neither a contained view nor an Activity starts nothing.
     */
    override fun goToAndClearHistory(activityOrView: Class<*>, bundle: Bundle) {
        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {

            val intent = Intent(this, ViewContainerActivity::class.java)
            // This writes into the caller's Bundle, so that Bundle keeps the key after the call.
            bundle.putString("ViewContainerActivity_view_name", activityOrView.name)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtras(bundle)
            startActivity(intent)

        } else if (Activity::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, activityOrView)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    override fun goTo(activityOrView: Class<*>) {
        goTo(activityOrView, Bundle(), null)
    }

    override fun goTo(activityOrView: Class<*>, animations: IntArray?) {
        // Only a complete four-entry array is forwarded. Any other array, or null, falls back to a
        // launch with no transitions at all.
        if (animations != null && animations.size == 4)
            goTo(activityOrView, Bundle(), animations)
        else
            goTo(activityOrView)
    }

    override fun goTo(activityOrView: Class<*>, bundle: Bundle) {
        goTo(activityOrView, bundle, null)
    }

    /**
     * Animation layout: [0] opening enter, [1] opening exit, [2] closing enter, [3] closing exit.
     * For example, pushPop applies push_in/push_out now and stores pop_in/pop_out under the
     * transition extras for the target.
     */
    override fun goTo(activityOrView: Class<*>, bundle: Bundle, animations: IntArray?) {

        if (animations != null && animations.size == 4){
            bundle.putInt("EXTRA_ENTER_TRANSITION", animations[2])
            bundle.putInt("EXTRA_EXIT_TRANSITION", animations[3])
        }

        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, ViewContainerActivity::class.java)
            bundle.putString("ViewContainerActivity_view_name", activityOrView.name)
            intent.putExtras(bundle)
            startActivity(intent)
        } else if (Activity::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, activityOrView)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // An array with -1 in its first entry skips the opening transition, yet its closing pair
        // has already been stored. overridePendingTransition must come right after startActivity
        // to affect this launch.
        if (animations != null && animations.isNotEmpty() && animations[0] != -1)
            containerActivity.overridePendingTransition(animations[0], animations[1])


    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int) {
        goTo(activityOrView, requestCode, Bundle(), null)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle) {
        goTo(activityOrView, requestCode, bundle, null)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, animations: IntArray?) {
        if (animations != null && animations.size == 4)
            goTo(activityOrView, requestCode, Bundle(), animations)
        else
            goTo(activityOrView, requestCode)
    }

    /**
     * Same as the four-argument goTo, except that startActivityForResult is used, so
     * onActivityResult later passes requestCode back to the contained view.
     */
    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle, animations: IntArray?) {

        if (animations != null && animations.size == 4){
            bundle.putInt("EXTRA_ENTER_TRANSITION", animations[2])
            bundle.putInt("EXTRA_EXIT_TRANSITION", animations[3])
        }

        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, ViewContainerActivity::class.java)
            println("GO TO CONTAINED VIEW: ViewContainerActivity_view_name, ${activityOrView.name}")
            bundle.putString("ViewContainerActivity_view_name", activityOrView.name)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
        } else if (Activity::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, activityOrView)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
        }


        if (animations != null && animations.isNotEmpty() && animations[0] != -1)
            containerActivity.overridePendingTransition(animations[0], animations[1])

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Pairs each permission with the grant result at the same index. For example, [CAMERA]
        // with [0] gives {CAMERA to PERMISSION_GRANTED}. An empty request gives an empty map, and
        // a repeated name keeps its last result.
        containedView?.onRequestPermissionsResult(
            requestCode,
            permissions.indices.associate { index -> permissions[index] to grantResults[index] }
        )
    }

    override fun requestPermissions(
        code: Int,
        permission: Array<String>
    ) {

        ActivityCompat.requestPermissions(this, permission, code)
    }

    public override fun goToModal(activityOrView: Class<*>, requestCode: Int) {
        goToModal(activityOrView, requestCode, Bundle())
    }

    /**
     * Modal launches always use scale_up for the new screen and keep the current one still. Every
     * launch is for a result, with no way to pass custom animations.
     */
    override fun goToModal(activityOrView: Class<*>, requestCode: Int, bundle: Bundle) {
        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, ModalViewContainerActivity::class.java)
            bundle.putString("ViewContainerActivity_view_name", activityOrView.name)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
            containerActivity.overridePendingTransition(R.anim.scale_up, R.anim.no_animation)
        } else if (Activity::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, activityOrView)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
            containerActivity.overridePendingTransition(R.anim.scale_up, R.anim.no_animation)
        }
    }


    override fun goTo(viewGenerator: BriretoViewGenerator, animations: IntArray?) {
        startActivity(
            BriretoVGActivity.createIntent(
                this,
                viewGenerator,
                animations
            )
        )
        if (animations != null && animations.isNotEmpty() && animations[0] != -1)
            containerActivity.overridePendingTransition(animations[0], animations[1])
    }

    /**
     * Passes null animations to createIntent and applies no transition. The caller's extras are
     * added after the intent is built.
     */
    override fun goTo(viewGenerator: BriretoViewGenerator, bundle: Bundle) {
        BriretoVGActivity.createIntent(
            this,
            viewGenerator,
            null
        ).let {
            it.putExtras(bundle)
            startActivity(it)
        }
    }

    override fun goTo(viewGenerator: BriretoViewGenerator, requestCode: Int, animations: IntArray?) {
        startActivityForResult(
            BriretoVGActivity.createIntent(
                this,
                viewGenerator,
                animations
            ),
            requestCode
        )
        if (animations != null && animations.isNotEmpty() && animations[0] != -1)
            containerActivity.overridePendingTransition(animations[0], animations[1])
    }

    override fun setViewResult(code: Int, data: Intent?) {
        setResult(code, data)
    }

    override fun viewFinish() {
        finish()
    }



    override fun onResume() {
        super.onResume()
        // Order matters: deep links are handled first, then any notification route, and only after
        // those does the contained view resume.
        DeepLinkActivity.handle(this)
        checkForClickAction()
        containedView?.onResume()
    }

    override fun onStop() {
        super.onStop()
        containedView?.onStop()
        // Unbinding throws when no binding exists, for example if the service was never connected.
        // The exception is swallowed so onStop always completes and resets the flag.
        try{unbindService(connection)}catch(e:Exception){}
        isTabServiceConnected = false
    }

    override fun onStart() {
        super.onStart()
        containedView?.onStart()
        // Binds again on every onStart, which pairs with the unbind in each onStop.
        CustomTabsClient.bindCustomTabsService(this, TAB_PACKAGE_NAME, connection)
    }

    override fun onPause() {
        // The contained view is notified before super in onPause and onLowMemory, but after super
        // in onStart and onStop.
        containedView?.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        containedView?.onLowMemory()
        super.onLowMemory()
    }

    override fun onDestroy() {
        // The view is destroyed while the Realm is still open, and the reference is cleared so no
        // later callback reaches it.
        if(containedView!=null) {
            containedView!!.onDestroy()
            containedView= null
        }
        try{unregisterReceiver(receiver)}catch(e:Exception){}
        realm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        containedView?.onResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back handling goes to the contained view. This override does not call super, so the
        // activity closes only if something calls finish.
        containedView?.onBackPressed()
        checkClosingTransition()
    }

    override fun finish() {
        super.finish()
        // The closing transition is set after super.finish so it applies to this activity's exit
        // animation.
        checkClosingTransition()
    }

    private fun checkClosingTransition() {
        // enterTrans of -1 means no closing animation, and the system default is used.
        containedView?.let {view ->
            if (view.enterTrans != -1)
                overridePendingTransition(view.enterTrans, view.exitTrans)
        }
    }

    companion object {
        /**
         * Package whose custom tabs service onStart binds to.
         */
        const val TAB_PACKAGE_NAME = "com.android.chrome"

        /**
         * Layout follows the goTo animation arrays: opening pair first, closing pair second.
         */
        @JvmField
        val pushPop = intArrayOf(
                R.anim.push_in,
                R.anim.push_out,
                R.anim.pop_in,
                R.anim.pop_out
        )

        /**
         * Opens by sliding the new screen up over a still one. On close, that screen slides down
         * while the screen beneath it stays still.
         */
        @JvmField
        val slideUpDown = intArrayOf(
            R.anim.slide_up,
            R.anim.no_animation,
            R.anim.no_animation,
            R.anim.slide_down
        )
    }
}

/**
 * Launches the MX widget.
 */
fun ViewContainer.launchMxBankingWidget(token: String, memberGuid: String? = null, onComplete: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
    // The two-argument call is used only when a member identifier is given.
    val call = if (memberGuid != null) {
        API.getInstance().bankingApi.mxBankingWidget(token, memberGuid)
    } else {
        API.getInstance().bankingApi.mxBankingWidget(token)
    }
    // The request runs asynchronously. onError is invoked exactly once on every failure path, and
    // onComplete is never called here, only handed to the widget view.
    call.enqueue(object : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                val json = response.body()
                if (json != null) {
                    // Reads the URL from the connect_widget_url field of the response body and
                    // opens it with push/pop transitions.
                    val uri: String = json["connect_widget_url"].asString
                    goTo(MXBankWidgetVG(uri, onComplete), BaseViewContainerActivity.pushPop)
                } else {
                    val exception = RuntimeException("Nothing returned from MX Banking widget call.")
                    BriretoCrashLogger.logException(exception)
                    println("Oops u failed lmao")
                    onError?.invoke()
                }
            } else {
                try {
                    // The exception carries the HTTP status and the error body text, or an empty
                    // string when there is none.
                    val exception = HttpResponseException(response.code(), response.errorBody()?.string() ?: "")
                    BriretoCrashLogger.logException(exception)
                    println("Oops u failed lmao")
                    exception.printStackTrace()
                    onError?.invoke()
                } catch (e: Exception) {
                    BriretoCrashLogger.logException(e)
                    println("Oops u failed lmao")
                    e.printStackTrace()
                    onError?.invoke()
                }
            }
        }

        // Called for transport failures or a response that cannot be converted, as opposed to
        // non-2xx statuses, which arrive in onResponse.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            BriretoCrashLogger.logException(t)
            println("Oops u failed lmao")
            t.printStackTrace()
            onError?.invoke()
        }
    })
}

fun Activity.hasStoragePermission(): Boolean {
    // Checks only the write permission. Read access is not tested.
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
}

fun Activity.askForStoragePermission(permissionRational: Int) {

    // Permission has not been granted and must be requested.
    //Android 6.0以上需要注意动态权限申请
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // Below API 23 permissions are granted at install, so the function does nothing.
        // Activity.requestPermissions also exists only from API 23 on.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system asks for a rationale, the request is made only after the user
            // dismisses the dialog with OK. The permissionRational string resource is used as the
            // message.
            AlertDialog.Builder(this, R.style.BriretoTheme_Dialog)
                    .setTitle(R.string.permission)
                    .setMessage(permissionRational)
                    .setNeutralButton(R.string.ok) { _, _ ->
                        requestPermissions(arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE), 97222)
                    }
                    .show()
        } else {
            // Both storage permissions are requested together under code 97222. In a
            // BaseViewContainerActivity, the results reach the contained view through
            // onRequestPermissionsResult.
            requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 97222)
        }
    }
}
