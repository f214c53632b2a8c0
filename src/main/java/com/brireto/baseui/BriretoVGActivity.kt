/*
 * Hosts a stack of view generators in an Android activity: a main SwapView is bound to the shared
 * vgStack, and a bottom-sheet SwapView is bound to bottomSheetStack, whose overlay slides in when
 * that stack reaches one entry and out when it empties. The navigation overloads send
 * BaseContainedView subclasses to ViewContainerActivity, naming the class in the extras, and start
 * other Activity classes directly. They can store closing transitions in the extras, which this
 * activity reads back in onCreate and plays when it finishes or handles back. Lifecycle,
 * permission, result and back events go to containedView when one is set. Both stacks live in the
 * companion object, so createIntent fills vgStack before the activity binds it.
 */
package com.brireto.baseui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.app.ActivityCompat
import com.beltemex.butterfly.android.AccessibleActivity
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.binding.bindStack
import com.beltemex.butterfly.observables.onChangeNN
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.widget.SwapView
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.application.BriretoApplication
import com.brireto.deeplink.DeepLinkActivity
import com.brireto.misc.NotificationRouter
import io.reactivex.functions.Consumer
import io.realm.Realm
import timber.log.Timber

class BriretoVGActivity : AccessibleActivity(), ViewContainer {

    /**
     * Picks the ViewContainer default implementation explicitly rather than any version inherited
     * through AccessibleActivity.
     */
    override fun requestPermission(code: Int, permission: String) {
        super<ViewContainer>.requestPermission(code, permission)
    }

    override var containedView: BaseContainedView? = null
    override lateinit var realm: Realm
    /**
     * A value of -1 means no closing transition was supplied, and checkClosingTransition then
     * leaves the system default in place.
     */
    private var enterTrans = -1
    private var exitTrans = -1

    override val containerActivity: AppCompatActivity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state is read first and intent extras second; because getInt falls back to the
        // current value, extras present in both win.
        extractTransitionsFromBundle(savedInstanceState)
        extractTransitionsFromBundle(intent.extras)

        // Opened here and closed in onDestroy, so it spans the whole activity lifetime.
        realm = BriretoApplication.getRealm(this)
        setContentView(R.layout.activity_brireto_vg)
        val contentView = findViewById<SwapView>(R.id.contentView)
        val access: ActivityAccess = this
        contentView.bindStack(access, vgStack)

        val bottomContentView = findViewById<SwapView>(R.id.selectorSheetContent)
        // Only the transitions to one entry and to empty animate, so pushing a second sheet on top
        // does not replay the slide-in; the subscription ends when contentView is removed.
        bottomSheetStack.onChangeNN.subscribe(Consumer {
            if (it.size == 1) {
                showBottomStack()
            } else if (it.isEmpty()) {
                hideBottomStack()
            }
        }).until(contentView.removed)
        bottomContentView.bindStack(access, bottomSheetStack)
    }

    /**
     * Converted to pixels from density: at density 2.0 the resting offset is 20px and the hidden
     * offset 600px.
     */
    private val tenDp: Float by lazy { resources.displayMetrics.density * 10 }
    private val threeHundredDp: Float by lazy { resources.displayMetrics.density * 300 }

    private fun extractTransitionsFromBundle(bundle: Bundle?) {
        bundle?.apply {
            enterTrans = getInt("EXTRA_ENTER_TRANSITION", enterTrans)
            exitTrans = getInt("EXTRA_EXIT_TRANSITION", exitTrans)
        }
    }

    private fun showBottomStack() {
        // The visible overlay catches taps and routes them through onBackPressed, which dismisses
        // the top sheet before anything else.
        findViewById<View>(R.id.bottomSheetOverlay).also {
            it.isClickable = true
            it.isFocusable = true
            it.setOnClickListener {
                onBackPressed()
            }
            it.animate().alpha(1f).start()
        }
        findViewById<View>(R.id.bottomSheetContainer).also {
            it.animate().translationY(tenDp).start()
        }
    }

    private fun hideBottomStack() {
        // Turning off clickability stops the transparent overlay from consuming taps meant for the
        // content beneath.
        findViewById<View>(R.id.bottomSheetOverlay).also {
            it.isClickable = false
            it.isFocusable = false
            it.animate().alpha(0f).start()
        }
        findViewById<View>(R.id.bottomSheetContainer).also {
            it.animate().translationY(threeHundredDp).start()
        }
    }

    /**
     * Stored under the same keys that extractTransitionsFromBundle reads, so a recreated activity
     * keeps its closing transition.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("EXTRA_ENTER_TRANSITION", enterTrans)
        outState.putInt("EXTRA_EXIT_TRANSITION", exitTrans)
        super.onSaveInstanceState(outState)
    }

    /**
     * Plays the closing pair that a caller stored from animations[2] and animations[3]; it runs
     * after finish and after back handling.
     */
    private fun checkClosingTransition() {
        println("CHECK TRANSITION $enterTrans")
        if (enterTrans != -1) {
            overridePendingTransition(enterTrans, exitTrans)
        }
    }

    override fun goToAndClearHistory(activityOrView: Class<*>) {
        goToAndClearHistory(activityOrView, Bundle())
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task, discarding the
     * current back stack. A class that is neither a BaseContainedView nor an Activity starts
     * nothing.
     */
    override fun goToAndClearHistory(activityOrView: Class<*>, bundle: Bundle) {
        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, ViewContainerActivity::class.java)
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

    /**
     * An array whose length is not exactly four is ignored, and the call falls back to navigation
     * with no transition overrides.
     */
    override fun goTo(activityOrView: Class<*>, animations: IntArray?) {
        if (animations == null || animations.size != 4) {
            goTo(activityOrView)
        } else {
            goTo(activityOrView, Bundle(), animations)
        }
    }

    override fun goTo(activityOrView: Class<*>, bundle: Bundle) {
        goTo(activityOrView, bundle, null)
    }

    // animations: opening enter/exit at 0 and 1, closing enter/exit at 2 and 3
    override fun goTo(activityOrView: Class<*>, bundle: Bundle, animations: IntArray?) {
        // The closing pair travels in the extras for the started activity to use when it closes.
        if (animations != null && animations.size == 4) {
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
        // The opening pair is applied right after startActivity. For example, [a, b, c, d] plays
        // a/b now and leaves c/d for closing, while -1 at index 0 keeps the default opening
        // animation.
        if (animations != null && animations.isNotEmpty() && animations[0] != -1) {
            containerActivity.overridePendingTransition(animations[0], animations[1])
        }
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int) {
        goTo(activityOrView, requestCode, Bundle(), null)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle) {
        goTo(activityOrView, requestCode, bundle, null)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, animations: IntArray?) {
        if (animations == null || animations.size != 4) {
            goTo(activityOrView, requestCode)
        } else {
            goTo(activityOrView, requestCode, Bundle(), animations)
        }
    }

    /**
     * Same routing as the bundle overload, but started for a result, which comes back through
     * onActivityResult to containedView.
     */
    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle, animations: IntArray?) {
        if (animations != null && animations.size == 4) {
            bundle.putInt("EXTRA_ENTER_TRANSITION", animations[2])
            bundle.putInt("EXTRA_EXIT_TRANSITION", animations[3])
        }
        if (BaseContainedView::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, ViewContainerActivity::class.java)
            bundle.putString("ViewContainerActivity_view_name", activityOrView.name)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
        } else if (Activity::class.java.isAssignableFrom(activityOrView)) {
            val intent = Intent(this, activityOrView)
            intent.putExtras(bundle)
            startActivityForResult(intent, requestCode)
        }
        if (animations != null && animations.isNotEmpty() && animations[0] != -1) {
            containerActivity.overridePendingTransition(animations[0], animations[1])
        }
    }

    /**
     * Pairs each permission with its grant result by index; a permission named twice keeps its
     * last result. For example, ["CAMERA"] with [0] becomes {CAMERA=0}.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        containedView?.onRequestPermissionsResult(
                requestCode,
                permissions.mapIndexed { index, s -> s to grantResults[index] }.toMap()
        )
    }

    override fun requestPermissions(code: Int, permission: Array<String>) {
        ActivityCompat.requestPermissions(this, permission, code)
    }

    override fun goToModal(activityOrView: Class<*>, requestCode: Int) {
        goToModal(activityOrView, requestCode, Bundle())
    }

    /**
     * Modals always start for a result, go to ModalViewContainerActivity for contained views, and
     * scale up over a static exit animation.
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

    /**
     * createIntent resets vgStack to this generator; no transition override is applied.
     */
    override fun goTo(viewGenerator: BriretoViewGenerator, bundle: Bundle) {
        val intent =
                createIntent(this, viewGenerator, null)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * createIntent places the closing pair in the intent, and the opening pair is applied here
     * after the start.
     */
    override fun goTo(viewGenerator: BriretoViewGenerator, animations: IntArray?) {
        startActivity(createIntent(this, viewGenerator, animations))
        if (animations != null && animations.isNotEmpty() && animations[0] != -1) {
            containerActivity.overridePendingTransition(animations[0], animations[1])
        }
    }

    override fun goTo(viewGenerator: BriretoViewGenerator, requestCode: Int, animations: IntArray?) {
        startActivityForResult(createIntent(this, viewGenerator, animations), requestCode)
        if (animations != null && animations.isNotEmpty() && animations[0] != -1) {
            containerActivity.overridePendingTransition(animations[0], animations[1])
        }
    }

    override fun setViewResult(code: Int, data: Intent?) {
        setResult(code, data)
    }

    override fun viewFinish() {
        finish()
    }

    /**
     * The override follows super.finish() because overridePendingTransition affects the finish
     * call that came just before it.
     */
    override fun finish() {
        super.finish()
        checkClosingTransition()
    }

    override fun onResume() {
        super.onResume()
        DeepLinkActivity.handle(this)
        checkForClickAction()
        containedView?.onResume()
    }

    /**
     * The route is handed to NotificationRouter once, and the extra is removed so that later
     * resumes of the same intent do not route again.
     */
    private fun checkForClickAction() {
        val check = intent
        if (check.hasExtra("click_action")) {
            NotificationRouter.setRoute(check.getStringExtra("click_action")!!)
            check.removeExtra("click_action")
        }
    }

    /**
     * Pairs with the bind in onStart; an exception from unbindService, such as when the bind never
     * connected, is swallowed so onStop always completes.
     */
    override fun onStop() {
        super.onStop()
        containedView?.onStop()
        try {
            unbindService(connection)
        } catch (e: Exception) {
        }
        isTabServiceConnected = false
    }

    override fun onStart() {
        super.onStart()
        containedView?.onStart()
        // Rebinds to Chrome's custom tabs service on every start; the connection callback then
        // warms it up.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", connection)
    }

    override fun onPause() {
        containedView?.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        containedView?.onLowMemory()
        super.onLowMemory()
    }

    /**
     * bottomSheetStack outlives the activity in the companion object, so it is emptied here;
     * vgStack is left as is, and the Realm opened in onCreate is closed.
     */
    override fun onDestroy() {
        containedView?.onDestroy()
        containedView = null
        bottomSheetStack.stack.clear()
        realm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        containedView?.onResult(requestCode, resultCode, data)
    }

    /**
     * Back is consumed by the first layer that can handle it: the top bottom sheet, then a vgStack
     * pop, then containedView or the default behaviour. The closing transition only runs in that
     * last case.
     */
    override fun onBackPressed() {
        if (bottomSheetStack.dismiss()) return
        else if (vgStack.pop()) return
        if (containedView != null) {
            containedView?.onBackPressed()
        } else {
            super.onBackPressed()
        }
        checkClosingTransition()
    }

    companion object {
        private const val VIEW_KEY = "com.brireto.VIEW_KEY"

        /**
         * Shared by every instance; createIntent resets it before each launch through that method.
         */
        val vgStack: ObservableStack<BriretoViewGenerator> = ObservableStack()
        val bottomSheetStack: ObservableStack<BriretoViewGenerator> = ObservableStack()

        /**
         * Resets vgStack with vg so that onCreate's bindStack shows it. Only the closing pair, at
         * indices 2 and 3, goes into the extras, and the caller applies the opening pair.
         */
        fun createIntent(context: Context, vg: BriretoViewGenerator, animations: IntArray?): Intent {
            Timber.d("CREATE INTENT CALLED BriretoVGActivity")
            vgStack.reset(vg)
            val intent = Intent(context, BriretoVGActivity::class.java)
            if (animations != null) {
                val bundle = Bundle()
                bundle.putInt("EXTRA_ENTER_TRANSITION", animations[2])
                bundle.putInt("EXTRA_EXIT_TRANSITION", animations[3])
                intent.putExtras(bundle)
            }
            return intent
        }
    }

    // Keeps Chrome warmed up for custom tabs while the activity is started
    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            // Warms up the browser as soon as the service connects; 0L passes no flags.
            client.warmup(0L)
            isTabServiceConnected = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            isTabServiceConnected = false
        }
    }
    /**
     * Set by the connection callbacks and cleared in onStop after unbinding.
     */
    private var isTabServiceConnected: Boolean = false
}
