/*
 * Runs a bottom-tab screen in which five tab buttons swap a single content view inside a frame,
 * building each view by reflection from its class and cross-fading the old view out and the new
 * one in. The first view comes from saved state, then the launch intent, and falls back to the
 * home view. Between onStart and onStop it turns sync events into toasts and receipt upload events
 * into snackbars. In that window it is also the API's unauthorized-request listener, and an atomic
 * flag keeps to one login/logout dialog at a time. Two shared stacks in the companion object drive
 * the bottom sheet and the selector sheet; the selector stack's size shows or hides a dimming
 * overlay. On destroy every Realm contact has its invited flag cleared.
 */
package com.brireto.baseui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.beltemex.butterfly.observables.ObservableStack
import com.beltemex.butterfly.observables.binding.bindStack
import com.beltemex.butterfly.observables.onChangeNN
import com.beltemex.butterfly.rx.removed
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.views.ViewGenerator
import com.beltemex.butterfly.views.widget.SwapView
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.expense.ExpenseTabView
import com.brireto.firebase.FirebaseTokenUtil
import com.brireto.income.IncomeTabView
import com.brireto.library.ReceiptUploadEvent
import com.brireto.library.ReceiptUploadNetworkError
import com.brireto.library.ReceiptUploadRequestError
import com.brireto.library.ReceiptUploadSuccess
import com.brireto.library.ReceiptUploadUnableToLoadFile
import com.brireto.library.ReceiptUploadUnknownError
import com.brireto.library.UnclassifiedReceiptUploader
import com.brireto.login.LogInView
import com.brireto.login.tutorial2.IntroCollectiveActivity
import com.brireto.misc.HomeView
import com.brireto.misc.Request
import com.brireto.more.MoreView
import com.brireto.realm.Contact
import com.brireto.realm.User
import com.brireto.referfriend.ReferFriendView
import com.brireto.server.API
import com.brireto.server.SyncManagerEvent
import com.brireto.server.BriretoBackgroundSyncService
import com.brireto.server.BriretoSession
import com.brireto.trip.TripTabView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registers itself as the API's unauthorized listener in onStart and unregisters in both onStop
 * and onDestroy.
 */
class TabbedViewContainerActivity : BaseViewContainerActivity(),
    API.UnauthorizedRequestListener {
    /**
     * Set on the first onResume and never reset here; tabOver reads it to decide whether a freshly
     * built view should be resumed right away.
     */
    private var mResumedYet: Boolean = false
    private lateinit var mViewHolder: FrameLayout
    private lateinit var mHomeTab: LinearLayout
    private lateinit var mTripsTab: LinearLayout
    private lateinit var mExpensesTab: LinearLayout
    private lateinit var mIncomesTab: LinearLayout
    private lateinit var mMoreTab: LinearLayout
    private var animateOutListener: Animator.AnimatorListener? = null
    private var animateInListener: Animator.AnimatorListener? = null
    private var uploadDisposable: Disposable? = null
    /**
     * Lazy because resources can't be read while the activity is being constructed; at density 2.0
     * these give 20 px and 600 px, the shown and hidden offsets of the selector container.
     */
    private val tenDp by lazy { resources.displayMetrics.density * 10 }
    private val threeHundredDp by lazy { resources.displayMetrics.density * 300 }


    /**
     * Filled in onCreate; highlight walks every entry to reset it, so the order doesn't matter.
     */
    var mTabs: List<LinearLayout> = ArrayList()


    /**
     * Claimed by compareAndSet in onUnauthorizedRequest and released on dismiss, on choosing log
     * out, and on any result from the login screen.
     */
    private var showingLoginChoiceDialog: AtomicBoolean = AtomicBoolean(false)

    /**
     * Index 0 is the first entry of the options array, log in, which opens the login modal flagged
     * as a re-login; any other index logs out by clearing the session and jumping to the intro
     * with the back stack cleared.
     */
    private var dialogClickListener: DialogInterface.OnClickListener? =
        DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {
                val state = Bundle()
                state.putBoolean("com.brireto.EXTRA_RE_LOGIN", true)
                goToModal(LogInView::class.java, Request.REQUEST_USER_LOGIN, state)
            } else {
                BriretoSession.getInstance(this).clearData()
                goToAndClearHistory(IntroCollectiveActivity::class.java)
                showingLoginChoiceDialog.set(false)
            }
        }

    private var dialogDismissListener: DialogInterface.OnDismissListener? =
        DialogInterface.OnDismissListener {
            showingLoginChoiceDialog.set(false)
        }
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Sync-event subscription made in onStart; disposed and nulled in onStop so each start makes
     * exactly one.
     */
    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabbed_view_container)

        mHomeTab = findViewById(R.id.tabs_home)
        mExpensesTab = findViewById(R.id.tabs_expenses)
        mIncomesTab = findViewById(R.id.tabs_incomes)
        mTripsTab = findViewById(R.id.tabs_trips)
        mMoreTab = findViewById(R.id.tabs_more)
        mViewHolder = findViewById(R.id.view_holder)
        mTabs = mutableListOf(mHomeTab, mExpensesTab, mIncomesTab, mTripsTab, mMoreTab)

        // Resolution order is saved state, then launch intent, then home; getString returns null
        // for a missing key, which also falls through to home.
        var startViewClassName: String? = intent.getStringExtra(KEY_VIEW_NAME)
        if (savedInstanceState != null) {
            try {
                startViewClassName = savedInstanceState.getString(KEY_STATE_VIEW_NAME)
            } catch (e: NullPointerException) {
                startViewClassName = HomeView::class.java.name
            }

        }
        if (startViewClassName == null) {
            startViewClassName = HomeView::class.java.name
        }

        // Display first tab
        if (startViewClassName != null) {
            try {
                // The name must be a loadable class; an unknown name only prints the trace and
                // leaves no view shown and no tab highlighted.
                val startViewClass = Class.forName(startViewClassName)
                tabOver(startViewClass)
                // Only the five tab classes map to a button, so another view class can open with
                // no tab highlighted.
                val tabView = getTabView(startViewClassName)
                if (tabView != null)
                    highlight(tabView)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

        }


        // All five buttons share one handler that picks the view class by view id.
        findViewById<View>(R.id.tabs_more).setOnClickListener(::tabClicked)
        findViewById<View>(R.id.tabs_trips).setOnClickListener(::tabClicked)
        findViewById<View>(R.id.tabs_expenses).setOnClickListener(::tabClicked)
        findViewById<View>(R.id.tabs_incomes).setOnClickListener(::tabClicked)
        findViewById<View>(R.id.tabs_home).setOnClickListener(::tabClicked)

        val bottomContainer = findViewById<SwapView>(R.id.bottomSheetContainer)
        // The bottom sheet container follows the shared bottomSheetStack, the same stack
        // onBackPressed dismisses from.
        bottomContainer.bindStack(this, bottomSheetStack)

        setupSelectorStack()
        // Sends the push token only when a current user exists in Realm.
        User.getCurrent(realm)?.let { FirebaseTokenUtil.sendTokenToServer(this, User.tokenString(it)) }
    }

    private fun setupSelectorStack() {
        val container = findViewById<SwapView>(R.id.selectorSheetContent)
        // Size 1 means the first selector was just pushed, so the overlay appears; empty hides it;
        // deeper pushes and pops leave it as it is. The subscription ends when the container is
        // removed.
        selectorSheetStack.onChangeNN.subscribe {
            when {
                it.size == 1 -> showBottomStack()
                it.isEmpty() -> hideBottomStack()
            }
        }.until(container.removed)

        container.bindStack(this, selectorSheetStack)
    }

    private fun showBottomStack() {
        val overlay = findViewById<View>(R.id.bottomSheetOverlay)
        overlay.isClickable = true
        overlay.isFocusable = true
        // Tapping the dimmed overlay behaves like the back key.
        overlay.setOnClickListener { onBackPressed() }
        overlay.animate().alpha(1f).start()
        findViewById<View>(R.id.selectorContainer).animate().translationY(tenDp).start()
    }

    private fun hideBottomStack() {
        val overlay = findViewById<View>(R.id.bottomSheetOverlay)
        overlay.isClickable = false
        overlay.isFocusable = false
        overlay.animate().alpha(0f).start()
        findViewById<View>(R.id.selectorContainer).animate().translationY(threeHundredDp).start()
    }


    /**
     * Highlighting happens before the swap, and clicking the tab already shown still builds a
     * fresh view instance.
     */
    private fun tabClicked(view: View) {
        val clickedTab = view as? LinearLayout
        clickedTab?.let { highlight(it) }

        when (view.id) {
            R.id.tabs_more -> tabOver(MoreView::class.java)
            R.id.tabs_trips -> tabOver(TripTabView::class.java)
            R.id.tabs_incomes -> tabOver(IncomeTabView::class.java)
            R.id.tabs_expenses -> tabOver(ExpenseTabView::class.java)
            R.id.tabs_home -> tabOver(HomeView::class.java)
        }
    }

    /**
     * Reverse map from a view class name to its tab button, or null for any other class.
     */
    private fun getTabView(viewName: String): LinearLayout? {
        return when (viewName) {
            HomeView::class.java.name -> mHomeTab
            TripTabView::class.java.name -> mTripsTab
            ExpenseTabView::class.java.name -> mExpensesTab
            IncomeTabView::class.java.name -> mIncomesTab
            MoreView::class.java.name -> mMoreTab
            else -> null
        }
    }

    private fun onSyncEvent(event: SyncManagerEvent) {
        Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Paired with onStop: listener registration, the upload subscription and the sync subscription
     * are all undone there.
     */
    override fun onStart() {
        super.onStart()

        // Set Unauthorized Listener
        API.getInstance().setUnauthorizedListener(this)
        initializeUploadListener()

        disposable = BriretoBackgroundSyncService.syncObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The stream can carry other items; only SyncManagerEvent is shown, and
                    // observing on the main thread lets the toast be made there.
                    if (it is SyncManagerEvent) {
                        onSyncEvent(it)
                    }
                }
    }

    /**
     * The bottom sheet gets the back key first; only when dismiss returns false does the default
     * handling (finishing the activity) run.
     */
    override fun onBackPressed() {
        if (!bottomSheetStack.dismiss())
            super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()

        API.getInstance().removeUnauthorizedListener()

        removeCountListeners()

        // Not nulled here; the next onStart replaces it with a new subscription.
        uploadDisposable?.dispose()
        disposable?.dispose()
        disposable = null
    }

    private fun removeCountListeners() {
        disposables.clear()
    }

    /**
     * Turns an upload event into a snackbar over the current view. For success, 3 receipts picks
     * the plural string formatted with 3, while 1 or 0 picks the singular string. The when has no
     * else, so as an expression it must cover every ReceiptUploadEvent subtype.
     */
    fun processUploadEvent(event: ReceiptUploadEvent) {
        val message = when (event) {
            is ReceiptUploadSuccess -> {
                (event.receiptsUploaded.size).let { number ->
                    if (number > 1)
                        resources.getString(R.string.smart_receipt_uploaded_plural, number)
                    else
                        resources.getString(R.string.smart_receipt_uploaded, number)
                }

            }
            is ReceiptUploadNetworkError -> resources.getString(R.string.network_error_uploading_receipt)
            is ReceiptUploadRequestError -> resources.getString(R.string.receipt_request_error)
            is ReceiptUploadUnknownError -> resources.getString(R.string.receipt_upload_error_unknown)
            is ReceiptUploadUnableToLoadFile -> resources.getString(R.string.receipt_upload_error_missing_file)
        }

        // With no contained view, or an empty message, nothing is shown.
        containedView?.let {
            if (message.isNotEmpty())
                Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * The consumer holds the activity only weakly, so the uploader's stream doesn't keep a stopped
     * activity strongly reachable.
     */
    private fun initializeUploadListener() {
        // upload
        uploadDisposable = UnclassifiedReceiptUploader.receiptUploadObs.observeOn(AndroidSchedulers.mainThread())
            .subscribe(ReceiptUploadConsumer(this))
    }

    override fun onDestroy() {
        // A RuntimeException from the transaction is swallowed so the rest of the teardown still
        // runs.
        try {
            val transaction = ClearInvitedTransaction()
            realm.executeTransaction(transaction)
        } catch (ignore: RuntimeException) {
        }

        animateInListener = null
        animateOutListener = null
        // Companion field, so this clears it for every instance.
        unclassifiedUploader = null
        uploadDisposable?.dispose()

        dialogClickListener = null
        dialogDismissListener = null

        API.getInstance().removeUnauthorizedListener()
        super.onDestroy()
    }

    /**
     * Clicking the button programmatically runs the same path as a user tap: highlight, then
     * tabOver.
     */
    fun goToTripsTab() {
        findViewById<View>(R.id.tabs_trips).performClick()
    }

    fun goToMoreTab() {
        findViewById<View>(R.id.tabs_more).performClick()
    }

    fun goToExpensesTab() {
        findViewById<View>(R.id.tabs_expenses).performClick()
    }

    fun goToIncomeTab() {
        findViewById<View>(R.id.tabs_incomes).performClick()
    }

    /**
     * Fades out the current view, builds the target class with its (Context, ViewContainer,
     * Bundle) constructor, passing this activity as both context and container plus the intent
     * extras or an empty bundle, then fades the new view in. Any exception, such as a missing
     * constructor, is printed and swallowed.
     */
    private fun tabOver(viewClass: Class<*>) {
        val duration = resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

        try {
            val currentView = containedView
            if (currentView != null) {
                // Must run before containedView is reassigned, because animateOutCurrentView
                // animates containedView rather than its parameter.
                animateOutCurrentView(duration, currentView)
            }
            val maker = viewClass.getConstructor(Context::class.java, ViewContainer::class.java, Bundle::class.java)
            val newView = maker.newInstance(this, this, intent.extras ?: Bundle()) as BaseContainedView
            containedView = newView

            newView.visibility = View.VISIBLE
            // Every contained view is given this same fixed id.
            newView.id = ID_MAIN_VIEW
            // Before the first onResume the new view isn't resumed here.
            if (mResumedYet)
                newView.onResume()

            animateInNewView(duration, newView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The view starts transparent, is added to the frame and fades to opaque; its end listener
     * sets it as containedView again.
     */
    private fun animateInNewView(shortDuration: Long, view: BaseContainedView) {
        animateInListener = AnimationInListener(view, this)
        containedView!!.alpha = 0f
        mViewHolder.addView(containedView)
        containedView!!.animate()
            .alpha(1f)
            .setDuration(shortDuration)
            .setListener(animateInListener)
            .start()
    }

    private fun animateOutCurrentView(shortDuration: Long, view: BaseContainedView) {
        animateOutListener = AnimationOutListener(view)
        containedView!!.animate()
            .alpha(0f)
            .setDuration(shortDuration)
            .setListener(animateOutListener)
            .start()
    }

    /**
     * Only direct children are recolored: text views get the text color and image views a MULTIPLY
     * color filter; nested layouts keep their colors.
     */
    private fun colorizeTab(tab: LinearLayout, color: Int) {
        (0 until tab.childCount).forEach { position ->
            val view = tab.getChildAt(position)
            if (view is TextView) {
                view.setTextColor(color)
            }

            if (view is ImageView) {
                view.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
            }
        }
    }

    /**
     * Resets every tab to the plain background and blue, then paints the chosen one white on the
     * selected background, so exactly one tab looks selected.
     */
    private fun highlight(button: LinearLayout) {
        mTabs.forEach {
            it.setBackgroundResource(R.drawable.ic_tab)
            colorizeTab(it, ContextCompat.getColor(it.context, R.color.briretoBlue))
        }
        colorizeTab(button, ContextCompat.getColor(button.context, R.color.white))
        emphasizeTab(button)
    }

    private fun emphasizeTab(tab: LinearLayout) {
        tab.setBackgroundResource(R.drawable.ic_tab_selected)
    }

    override fun onResume() {
        // Set before super.onResume so anything it triggers already sees the activity as resumed.
        mResumedYet = true
        super.onResume()
        loadContacts()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Needs a contained view to exist; the class name stored here is what onCreate reads back
        // to reopen the same tab.
        outState.putString(KEY_STATE_VIEW_NAME, containedView!!.javaClass.name)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from the login modal, success or not, frees the dialog flag.
        if (requestCode == Request.REQUEST_USER_LOGIN) {
            showingLoginChoiceDialog.set(false)

        } else if (resultCode == Activity.RESULT_OK && requestCode == Request.REQUEST_REFER_TERMS_AND_CONDITIONS) {
            goTo(ReferFriendView::class.java, BaseViewContainerActivity.slideUpDown)
        }
    }

    override fun onUnauthorizedRequest() {
        // Only the caller that flips the flag from false to true shows the dialog; later calls are
        // ignored until the flag is reset. runOnUiThread runs the block at once if already on the
        // UI thread, otherwise posts it there.
        if (showingLoginChoiceDialog.compareAndSet(false, true)) {
            // we need to post it on the mainThread
            runOnUiThread {
                val builder = AlertDialog.Builder(
                    this, R.style.BriretoAlertDialog
                )

                val options = arrayOf(
                    resources.getString(R.string.label_log_in),
                    resources.getString(R.string.label_log_out)
                )
                try {
                    builder.setTitle(R.string.login_expired)
                        .setItems(options, dialogClickListener)
                        .setOnDismissListener(dialogDismissListener)
                        .show()
                } catch (e: WindowManager.BadTokenException) {
                }
            }

        }


    }

    companion object {
        /**
         * Intent extra naming the class of the first view to show.
         */
        const val KEY_VIEW_NAME = "TabbedViewContainerActivity_start_view_name"
        /**
         * Saved-state key holding the shown view's class name.
         */
        const val KEY_STATE_VIEW_NAME = "com.brireto.STATE_VIEW_NAME"
        const val KEY_REFER_TERMS_ACCEPTED = "com.brireto.REFER_TERMS_CONDITIONS"
        // View id given to the currently shown tab content
        private const val ID_MAIN_VIEW = 65520
        private var unclassifiedUploader: UnclassifiedReceiptUploader? = null
        /**
         * Each BehaviorSubject starts at 0 and replays its latest count to every new subscriber;
         * being in the companion, they are shared by all instances.
         */
        val tripUnclassifiedCount = BehaviorSubject.createDefault(0L)
        val expenseCount = BehaviorSubject.createDefault(0L)
        val incomeCount = BehaviorSubject.createDefault(0L)
        /**
         * Companion-level stacks, so their contents outlive a recreated activity.
         */
        val bottomSheetStack = ObservableStack<ViewGenerator>()
        val selectorSheetStack = ObservableStack<BriretoViewGenerator>()
    }

    /**
     * Forwards each upload event to the activity if it is still reachable and drops it otherwise.
     */
    private class ReceiptUploadConsumer
    internal constructor(
        tabActivity: TabbedViewContainerActivity
    ) : Consumer<ReceiptUploadEvent> {
        private val tabActivityRef: WeakReference<TabbedViewContainerActivity> = WeakReference(tabActivity)

        override fun accept(receiptUploadEvent: ReceiptUploadEvent) {
            tabActivityRef.get()?.processUploadEvent(receiptUploadEvent)
        }
    }

    /**
     * Sets invited to false on every Contact; Realm's executeTransaction commits this as one write
     * or cancels it if execute throws.
     */
    private class ClearInvitedTransaction : Realm.Transaction {

        override fun execute(realm: Realm) {
            val contacts = realm.where(Contact::class.java).findAll()
            (0 until contacts.size).forEach { index ->
                val contact = contacts[index]
                contact!!.setInvited(false)
            }
        }
    }

    /**
     * At fade-in end it sets the view as the activity's contained view and detaches itself; weak
     * references let a pending animation hold neither object strongly. Cancel does nothing, so a
     * canceled animation skips that step.
     */
    private class AnimationInListener
    internal constructor(view: BaseContainedView, activity: TabbedViewContainerActivity) :
        Animator.AnimatorListener {
        private val viewRef: WeakReference<BaseContainedView> = WeakReference(view)
        private val tabbedActivityRef: WeakReference<TabbedViewContainerActivity> = WeakReference(activity)

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            val view = viewRef.get()
            if (view != null) {
                val tabbedActivity = tabbedActivityRef.get()
                if (tabbedActivity != null) {
                    tabbedActivity.containedView = view
                    animation.removeListener(this)
                }
            }
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * At fade-out end it pauses and destroys the old view, detaches itself and removes the view
     * from its parent when that parent is a ViewGroup.
     */
    private class AnimationOutListener
    internal constructor(view: BaseContainedView) : Animator.AnimatorListener {
        private val viewRef: WeakReference<BaseContainedView> = WeakReference(view)

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            val view = viewRef.get()
            if (view != null) {
                view.onPause()
                view.onDestroy()
                animation.removeListener(this)
                if (view.getParent() is ViewGroup)
                    (view.getParent() as ViewGroup).removeView(view)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

}
