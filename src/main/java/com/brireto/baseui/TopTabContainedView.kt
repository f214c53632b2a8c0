/*
 * Hosts one of two child views inside a frame, chosen by a two-segment control, and acts as the
 * container for whichever child is showing. The constructor inflates the layout and shows the
 * unclassified child. Picking a segment builds the other child by reflection, slides the old child
 * out and the new one in, then pauses, destroys and detaches the old child when its animation
 * ends. Lifecycle calls, activity results, permission results and view results go down to the
 * current child. Navigation, the Realm and the activity come from this view's own container.
 */
package com.brireto.baseui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.ui.BriretoSegmentControl

import io.realm.Realm

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException

abstract class TopTabContainedView : BaseContainedView, ViewContainer {
    /**
     * Uses the parent container's Realm rather than opening one, so children that ask this view
     * for a Realm get whatever the parent returns.
     */
    override val realm: Realm
        get() = container.realm

    lateinit var tabLayout: BriretoSegmentControl
    lateinit var viewHolder: FrameLayout
    lateinit var titleText: TextView
    lateinit var actionsLayout: FrameLayout

    /**
     * The child now showing; null only if building the first child in the constructor failed.
     * tabOver replaces it as soon as the new child is built, before the old one has finished
     * sliding out.
     */
    protected var mView: TitledContainedView? = null

    /**
     * Tracks this view's own onResume/onPause, so a child swapped in by tabOver while the screen
     * is active is resumed at once; otherwise it waits for the next onResume.
     */
    private var resumed: Boolean = false

    override val containedView: BaseContainedView?
        get() = mView as BaseContainedView?

    override val containerActivity: AppCompatActivity
        get() = container.containerActivity

    /**
     * This constructor does not inflate view_top_tabs or bind the lateinit fields, so those fields
     * must not be read on an instance made this way.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The inflated layout must contain tab_layout, view_holder, title and actions. The segment
     * listener is set before the first child is built. If reflection fails, the error is printed,
     * mView stays null and the holder stays empty.
     */
    constructor(context: Context, container: ViewContainer, arguments: Bundle) : super(context, container, arguments) {
        View.inflate(context, R.layout.view_top_tabs, this)
        tabLayout = findViewById(R.id.tab_layout)
        viewHolder = findViewById(R.id.view_holder)
        titleText = findViewById(R.id.title)
        actionsLayout = findViewById(R.id.actions)
        tabLayout.setListener(segmentedControlListener)
        try {
            mView = initContainedView(unclassifiedClass)
            addViewToHolder()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requires mView to be set first: the child's title resource goes to the header and the child
     * is attached to the frame.
     */
    private fun addViewToHolder() {
        setTitle(mView!!.title)
        viewHolder.addView(mView as View)
    }

    /**
     * The flag is set before the child is resumed; a null child is skipped.
     */
    override fun onResume() {
        resumed = true
        super.onResume()
        if (mView != null) {
            mView!!.onResume()
        }
    }

    override fun onPause() {
        resumed = false
        super.onPause()
        if (mView != null) {
            mView!!.onPause()
        }
    }

    /**
     * Only the child now showing gets activity results; a child still sliding out does not.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mView!!.onResult(requestCode, resultCode, data)
    }

    /**
     * The child is destroyed before this view. The listener fields are cleared afterwards so this
     * view no longer holds them.
     */
    override fun onDestroy() {
        if (mView != null) {
            mView!!.onDestroy()
        }
        super.onDestroy()
        tabSelectedListener = null
        animateOutListener = null
        animateInListener = null
    }

    /**
     * Child class for segment 1. Like unclassifiedClass, it needs a public (Context,
     * ViewContainer, Bundle) constructor, because initContainedView looks that constructor up by
     * reflection.
     */
    abstract val classifiedClass: Class<out TitledContainedView>

    /**
     * Child class for segment 0, which is also the child shown first.
     */
    abstract val unclassifiedClass: Class<out TitledContainedView>

    /**
     * Maps a TabLayout tab to a child: position 0 goes to the unclassified class and every other
     * position to the classified one. The segment listener below instead ignores positions other
     * than 0 and 1.
     */
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (tab.position == 0) {
                tabOver(unclassifiedClass, false)
            } else {
                tabOver(classifiedClass, true)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {

        }

        override fun onTabReselected(tab: TabLayout.Tab) {

        }
    }

    /**
     * Set on the segment control in the constructor. tabOver runs on each update, with no check
     * against the child already shown.
     */
    private var segmentedControlListener: BriretoSegmentControl.Listener = object : BriretoSegmentControl.Listener {
        override fun onControlUpdated(selectedPosition: Int) {
            System.out.println("%%%%%%%%%% Selected Position: " + selectedPosition)

            // Only positions 0 and 1 switch views; any other value is printed and ignored.
            when (selectedPosition) {
                0 -> tabOver(unclassifiedClass, false)
                1 -> tabOver(classifiedClass, true)
            }
        }
    }

    /**
     * Builds the new view, slides the current one out, then adds the new one and slides it in. Both run for
     * the platform's short animation time. The old view is paused, destroyed and detached only
     * when its out-animation ends.
     */
    internal fun tabOver(viewClass: Class<out TitledContainedView>, isClassifiedSelected: Boolean) {
        // Both slide animations use this duration, the platform's config_shortAnimTime in
        // milliseconds.
        val time = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        try {
            // If reflection throws here, the catch prints the error and the current child stays,
            // neither replaced nor animated.
            val view = initContainedView(viewClass)

            // The slide-out starts while mView still points to the old child. mView is swapped
            // only afterwards, so animateInNewView attaches and animates the new child.
            if (mView != null) {
                animateOutCurrentView(time, mView as BaseContainedView, isClassifiedSelected)
            }
            mView = view

            if (resumed) {
                view.onResume()
            }

            animateInNewView(time, view, isClassifiedSelected)
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    private fun setTitle(title: Int) {
        titleText.setText(title)
    }

    @Throws(InstantiationException::class, IllegalAccessException::class, InvocationTargetException::class, NoSuchMethodException::class)
    private fun initContainedView(viewClass: Class<out TitledContainedView>): TitledContainedView {
        // The child gets the host activity as context, this view as its container and an empty
        // Bundle. It therefore sees no arguments and sends its navigation through this view.
        val view = viewClass.getConstructor(Context::class.java, ViewContainer::class.java, Bundle::class.java).newInstance(containerActivity, this, Bundle())
        // The shared actions area is cleared before the new view fills it, so only the newest
        // view's buttons remain. This happens just before the old view starts animating out.
        actionsLayout.removeAllViews()
        // A child that does not implement ExternalActionButtons leaves the actions area empty.
        if (view is ExternalActionButtons) {
            view.makeActionButtons(actionsLayout)
        }
        return view
    }

    /**
     * Each call to tabOver replaces these two fields with fresh listeners, so they hold only the
     * latest pair.
     */
    private var animateOutListener: Animator.AnimatorListener? = null

    private var animateInListener: Animator.AnimatorListener? = null

    /**
     * Runs when a new child's slide-in ends and sets that child as mView again, then removes
     * itself from the animator. Both views are held weakly, so if either has been collected by
     * then, nothing happens.
     */
    private class AnimationInListener internal constructor(view: TitledContainedView, tabView: TopTabContainedView) : Animator.AnimatorListener {

        private val viewRef: WeakReference<TitledContainedView> = WeakReference(view)
        private val topTabRef: WeakReference<TopTabContainedView> = WeakReference(tabView)

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            val view = viewRef.get()
            view?.let {
                val tabView = topTabRef.get()
                if (tabView != null) {
                    tabView.mView = view
                    animation.removeListener(this)
                }
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    /**
     * Runs when an old child's slide-out ends. It pauses and destroys the child, removes itself,
     * and detaches the child from the ViewGroup that holds it. If the child has been collected,
     * nothing is done.
     */
    private class AnimationOutListener internal constructor(view: BaseContainedView) : Animator.AnimatorListener {

        private val viewRef: WeakReference<BaseContainedView> = WeakReference(view)

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            viewRef.get()?.let {
                val view = viewRef.get()!!
                view.onPause()
                view.onDestroy()
                animation.removeListener(this)
                val parent = view.parent
                if (parent is ViewGroup) {
                    parent.removeView(view as View)
                }
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }

    private fun animateInNewView(time: Long, view: TitledContainedView, isClassifiedSelected: Boolean) {
        animateInListener = AnimationInListener(view, this)
        addViewToHolder()
        // Direction example with width 1080: choosing the classified segment gives factor 1, so
        // the new child starts at x = 1080 and slides in from the right. Choosing unclassified
        // gives -1, so it starts at -1080 and enters from the left.
        val factor = if (!isClassifiedSelected) -1 else 1
        mView!!.translationX = 1f * (width * factor)
        mView!!.animate().translationX(0f).setDuration(time).setListener(animateInListener).start()
    }

    private fun animateOutCurrentView(time: Long, view: BaseContainedView, isClassifiedSelected: Boolean) {
        animateOutListener = AnimationOutListener(view)
        // The sign is the opposite of the slide-in: for classified the old child moves to -width
        // while the new one comes from +width, so both move the same way. This runs before mView
        // is reassigned, so mView here is the same object as view.
        val factor = if (isClassifiedSelected) -1 else 1
        mView!!.animate().translationX((width * factor).toFloat()).setDuration(time).setListener(animateOutListener).start()
    }

    /**
     * Implemented by children that put their own buttons in the shared actions area. It is called
     * once per child as the child is built, after the area has been cleared.
     */
    interface ExternalActionButtons {
        fun makeActionButtons(parent: FrameLayout)
    }

    /**
     * Navigation calls pass unchanged to this view's own container, so a child that navigates
     * through this view acts as if it used the outer container.
     */
    override fun goToAndClearHistory(activityOrView: Class<*>) {
        container.goToAndClearHistory(activityOrView)
    }

    override fun goToAndClearHistory(activityOrView: Class<*>, bundle: Bundle) {
        container.goToAndClearHistory(activityOrView, bundle)
    }

    override fun goTo(activityOrView: Class<*>) {
        container.goTo(activityOrView)
    }

    override fun goTo(activityOrView: Class<*>, bundle: Bundle) {
        container.goTo(activityOrView, bundle)
    }

    override fun goTo(activityOrView: Class<*>, animations: IntArray?) {
        container.goTo(activityOrView, animations)
    }

    override fun goTo(activityOrView: Class<*>, bundle: Bundle, animations: IntArray?) {
        container.goTo(activityOrView, bundle, animations)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int) {
        container.goTo(activityOrView, requestCode)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle) {
        container.goTo(activityOrView, requestCode, bundle)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, animations: IntArray?) {
        container.goTo(activityOrView, requestCode, animations)
    }

    override fun goTo(activityOrView: Class<*>, requestCode: Int, bundle: Bundle, animations: IntArray?) {
        container.goTo(activityOrView, requestCode, bundle, animations)
    }

    override fun goToModal(activityOrView: Class<*>, requestCode: Int) {
        container.goToModal(activityOrView, requestCode)
    }

    override fun goTo(viewGenerator: BriretoViewGenerator, bundle: Bundle) {
        container.goTo(viewGenerator, bundle)
    }

    override fun goToModal(activityOrView: Class<*>, requestCode: Int, bundle: Bundle) {
        container.goToModal(activityOrView, requestCode, bundle)
    }

    override fun goTo(viewGenerator: BriretoViewGenerator, animations: IntArray?) {
        container.goTo(viewGenerator, animations)
    }

    override fun goTo(viewGenerator: BriretoViewGenerator, requestCode: Int, animations: IntArray?) {
        container.goTo(viewGenerator, requestCode, animations)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        container.startActivityForResult(intent, requestCode)
    }

    /**
     * Permission requests go up to the container, while their results come back down to the child
     * through onRequestPermissionsResult.
     */
    override fun requestPermissions(code: Int, permission: Array<String>) {
        container.requestPermissions(code, permission)
    }

    /**
     * This overrides the interface default and calls the container's requestPermission directly,
     * instead of going through requestPermissions.
     */
    override fun requestPermission(code: Int, permission: String) {
        container.requestPermission(code, permission)
    }

    /**
     * Results go only to the child now showing; with no child they are dropped.
     */
    override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
        mView?.onRequestPermissionsResult(code, results)
    }

    /**
     * The child records the result through its own setResult; this is skipped when there is no
     * child.
     */
    override fun setViewResult(code: Int, data: Intent?) {
        if (mView != null) {
            mView!!.setResult(code, data)
        }
    }

    /**
     * Calls this view's own finish instead of forwarding to the container, unlike the navigation
     * calls above.
     */
    override fun viewFinish() {
        finish()
    }
}
