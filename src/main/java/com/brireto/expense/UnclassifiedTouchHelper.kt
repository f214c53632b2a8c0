/*
 * Routes RecyclerView touches to the child under the touch point when that child implements
 * OnItemTouchListener. Intercept picks and stores the target; later touch events go to it.
 */
package com.brireto.expense

import android.view.MotionEvent
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

class UnclassifiedTouchHelper : RecyclerView.OnItemTouchListener {
    var sendTarget: RecyclerView.OnItemTouchListener? = null
    var disallowIntercept = false
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        println("ON TOUCH EVENT: $e")
        sendTarget?.onTouchEvent(rv, e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        this.disallowIntercept = disallowIntercept
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Bounds are inclusive on both edges, so a point on a shared edge goes to the earlier
        // child.
        val target = rv.children.firstOrNull {
            e.x >= it.x && e.x <= it.x + it.width && e.y >= it.y && e.y <= it.y + it.height
        } as? RecyclerView.OnItemTouchListener

        sendTarget = target
        return sendTarget?.onInterceptTouchEvent(rv, e) == true
    }
}
