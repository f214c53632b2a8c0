/*
 * Handles swipe-to-dismiss for RecyclerView rows. Both the intercept and touch callbacks feed the
 * same handle method, which tracks one gesture from ACTION_DOWN to ACTION_UP or ACTION_CANCEL in
 * fields that reset clears. A swipe starts only once the movement is past the touch slop, mostly
 * horizontal and allowed for that direction by the listener. The row then follows the finger and
 * fades, and on release dismiss or restore animates it.
 */
package com.brireto.utilities

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

/**
 * Lets rows of a RecyclerView be swiped away sideways. A row that travels past half its width, or
 * is flung, slides out and is reported through the listener; otherwise it slides back.
 */
class SwipeableRecyclerViewTouchListener(
        private val recyclerView: RecyclerView,
        private val swipeListener: SwipeListener
) : RecyclerView.OnItemTouchListener {

    interface SwipeListener {
        fun canSwipeLeft(position: Int): Boolean
        fun canSwipeRight(position: Int): Boolean
        /**
         * The dismissed row's position arrives as a one-element array.
         */
        fun onDismissedBySwipeLeft(recyclerView: RecyclerView?, reverseSortedPositions: IntArray?)
        fun onDismissedBySwipeRight(recyclerView: RecyclerView?, reverseSortedPositions: IntArray?)
    }

    private val config = ViewConfiguration.get(recyclerView.context)
    private val slop = config.scaledTouchSlop
    private val minFling = config.scaledMinimumFlingVelocity
    /**
     * The short animation time is used for both sliding out and sliding back.
     */
    private val animationTime = recyclerView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    private var downView: View? = null
    private var downPosition = RecyclerView.NO_POSITION
    private var velocityTracker: VelocityTracker? = null

    /**
     * Returning true here once a swipe starts makes the RecyclerView send the rest of the gesture
     * to onTouchEvent, which runs the same logic.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = handle(e)

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        handle(e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    private fun handle(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downView = recyclerView.findChildViewUnder(e.x, e.y)
                // A touch that lands on no row, or on a row without an adapter position, is
                // ignored until the next ACTION_DOWN.
                downPosition = downView?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                if (downPosition == RecyclerView.NO_POSITION) {
                    downView = null
                    return false
                }
                // Screen coordinates are used, so moving the row doesn't shift the reference
                // point.
                downX = e.rawX
                downY = e.rawY
                swiping = false
                velocityTracker = VelocityTracker.obtain().apply { addMovement(e) }
            }
            MotionEvent.ACTION_MOVE -> {
                val view = downView ?: return false
                velocityTracker?.addMovement(e)
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                // Example with a slop of 8 px: dx 30 and dy 10 starts a swipe because 10 < 15,
                // while dy 20 does not. The direction is checked only at this moment.
                if (!swiping && abs(dx) > slop && abs(dy) < abs(dx) / 2 && allowed(dx)) {
                    swiping = true
                    // Stops the RecyclerView's parent from taking the gesture once the row is
                    // being dragged.
                    recyclerView.parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (swiping) {
                    view.translationX = dx
                    // The fade is linear: half the width gives alpha 0.5. coerceAtLeast(1) avoids
                    // dividing by zero on a row that has no width yet.
                    view.alpha = 1f - abs(dx) / view.width.coerceAtLeast(1)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                val view = downView ?: return false
                if (swiping) {
                    val dx = e.rawX - downX
                    val tracker = velocityTracker
                    tracker?.addMovement(e)
                    // Velocity is measured in pixels per second, the same unit as the minimum
                    // fling velocity.
                    tracker?.computeCurrentVelocity(1000)
                    val velocityX = tracker?.xVelocity ?: 0f
                    // A fling only counts when it points the same way as the drag, so flinging
                    // back toward the start doesn't dismiss.
                    val flung = abs(velocityX) > minFling && (velocityX > 0) == (dx > 0)
                    // Example with a 400 px row: dx 250 dismisses. dx 100 dismisses only with a
                    // fast fling in the same direction, and otherwise the row slides back.
                    if (abs(dx) > view.width / 2 || flung) dismiss(view, downPosition, dx > 0) else restore(view)
                }
                reset()
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture always animates the touched row back to rest.
                downView?.let { restore(it) }
                reset()
            }
        }
        return swiping
    }

    private fun allowed(dx: Float) =
            if (dx > 0) swipeListener.canSwipeRight(downPosition) else swipeListener.canSwipeLeft(downPosition)

    private fun dismiss(view: View, position: Int, right: Boolean) {
        // Slides the row one full width off the side it was dragged to while fading it out. The
        // end action restores translation and alpha so the view can be reused, then reports the
        // position.
        view.animate().translationX(if (right) view.width.toFloat() else -view.width.toFloat()).alpha(0f)
                .setDuration(animationTime)
                .withEndAction {
                    view.translationX = 0f
                    view.alpha = 1f
                    if (right) swipeListener.onDismissedBySwipeRight(recyclerView, intArrayOf(position))
                    else swipeListener.onDismissedBySwipeLeft(recyclerView, intArrayOf(position))
                }
    }

    private fun restore(view: View) {
        view.animate().translationX(0f).alpha(1f).setDuration(animationTime)
    }

    /**
     * Recycles the velocity tracker and clears all gesture state, ready for the next ACTION_DOWN.
     */
    private fun reset() {
        velocityTracker?.recycle()
        velocityTracker = null
        downView = null
        downPosition = RecyclerView.NO_POSITION
        swiping = false
    }
}
