/*
 * Turns horizontal swipes on list cards into classifications and draws a coloured background with
 * an icon behind each swiped card. A swipe toward START saves the item as personal, and a swipe
 * toward END saves it as business. If a business-swiped item is not complete, the card flips away
 * and an edit is requested instead. Items and save actions come from an adapter held only weakly,
 * so every callback first checks that it is still reachable. dispose() drops that adapter
 * reference and recycles both icon bitmaps.
 */
package com.brireto.ui.recyclerview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.DisplayMetrics
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.ui.Classifiable

import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

class ClassifiableTouchHelperCallback<T: Classifiable>(context: Context?,
                                                       touchHelperAdapter: ClassifiableTouchHelperAdapter<T>?,
                                                       private val personalIcon: Bitmap,
                                                       private val businessIcon: Bitmap,
                                                       private val isIncomeCard: Boolean): ItemTouchHelper.Callback(), Disposable {
    private val adapterRef: WeakReference<ClassifiableTouchHelperAdapter<T>?> = WeakReference(touchHelperAdapter)
    private val personalPaint: Paint
    private val businessPaint: Paint
    private val transparentPaint: Paint
    init {
        // A null context throws here, so a context is required even though the parameter is
        // nullable.
        val businessColor = ContextCompat.getColor(context!!, R.color.businessColor)
        // On income cards the personal side is painted with the red classification colour instead
        // of the personal colour.
        val personalColor = if(isIncomeCard) ContextCompat.getColor(context, R.color.classificationRed)
        else ContextCompat.getColor(context, R.color.personalColor)

        businessPaint = Paint()
        businessPaint.style = Paint.Style.FILL
        businessPaint.color = businessColor

        personalPaint = Paint()
        personalPaint.style = Paint.Style.FILL
        personalPaint.color = personalColor

        transparentPaint = Paint()
        transparentPaint.color = Color.TRANSPARENT
        transparentPaint.style = Paint.Style.FILL
    }

    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
        val swipeFlags = ItemTouchHelper.END or ItemTouchHelper.START
        // The same START|END mask is passed as both drag and swipe flags, but long-press dragging
        // is disabled below.
        return ItemTouchHelper.Callback.makeMovementFlags(swipeFlags, swipeFlags)
    }

    override fun dispose() {
        adapterRef.clear()
        if(!personalIcon.isRecycled){
            personalIcon.recycle()
        }

        if(!businessIcon.isRecycled){
            businessIcon.recycle()
        }
    }

    override fun isDisposed(): Boolean {
        // This is true only after the adapter reference is gone and both bitmaps are recycled,
        // which dispose() brings about.
        return adapterRef.get() == null && personalIcon.isRecycled && businessIcon.isRecycled
    }

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Cards of different view types are never swapped with each other.
        if(viewHolder.itemViewType != target.itemViewType){
            return false
        }

        if(adapterRef.get() == null){
            return false
        }

        adapterRef.get()?.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val classifiable: T? = if(adapterRef.get() != null) adapterRef.get()?.getItem(viewHolder.adapterPosition) else null
        if(classifiable != null) {
            if (direction == ItemTouchHelper.START) { //swipe left (personal)
                adapterRef.get()!!.saveAsPersonal(classifiable)
            } else { //swipe right (business)
                // An incomplete item is not saved. The card is rotated edge-on away from the user,
                // and the adapter is asked to open an edit for it.
                if (classifiable.isComplete()) {
                    adapterRef.get()!!.saveAsBusiness(classifiable)
                } else {
                    val resources = viewHolder.itemView.resources
                    val scale = resources.displayMetrics.density
                    // Scaling the camera distance by density keeps the 3D flip from looking
                    // distorted on dense screens.
                    viewHolder.itemView.cameraDistance = 8000 * scale
                    // The flip continues in the direction the card already leans. For example, a
                    // rotationY of -10 animates to -90, and 0 animates to 90.
                    if (viewHolder.itemView.rotationY < 0) {
                        viewHolder.itemView.animate().rotationY(-90F).start()
                    } else {
                        viewHolder.itemView.animate().rotationY(90F).start()
                    }

                    adapterRef.get()!!.requestEdit(classifiable)
                }
            }
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val classifiable: T? = if(adapterRef.get() != null) adapterRef.get()?.getItem(viewHolder.adapterPosition) else null

            // With no item at this position, the method returns without drawing anything or moving
            // the card.
            if(classifiable == null){
                return
            }

            val resources = viewHolder.itemView.resources
            val dm = resources.displayMetrics
            handlePersonalBusinessDraw(c, viewHolder, dX, dm)

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    private fun handlePersonalBusinessDraw(c: Canvas, viewHolder: RecyclerView.ViewHolder, dX: Float, dm: DisplayMetrics){
        // On non-income cards the drawn card sits one wrapper deeper. In both cases v is the
        // visible card, and the background is fitted to its bounds.
        val viewToUse = if(isIncomeCard) viewHolder.itemView else (viewHolder.itemView as ViewGroup).getChildAt(0)
        val v = (viewToUse as ViewGroup).getChildAt(0)
        val itemView = viewHolder.itemView

        val left = itemView.left + v.left.toFloat()
        val top = itemView.top + v.top.toFloat()
        // For example, with itemView.right 1080, width 1080 and v.right 1040, the right edge is
        // 1080 - 40 = 1040.
        val right = itemView.right - (itemView.width - v.right).toFloat()
        val bottom = itemView.bottom - (itemView.height - v.bottom).toFloat()
        val icon = if (dX < 0) personalIcon else businessIcon

        //if it's zero pixels just make a transparent rectangle.
        if(dX == 0f){
            c.drawRect(left, top, right, bottom, transparentPaint)
            return
        }

        val isSwipeRight = dX > 0

        c.drawRect(left, top, right, bottom, if (dX < 0) personalPaint else businessPaint)
        // The icon starts centred on the row. With a width of 1080 and a 96 px icon, iconX is 540
        // - 48 = 492.
        var iconX = (itemView.width / 2) - (icon.width / 2).toFloat()
        val iconY = (top + (v.height / 2)).roundToInt() - (icon.height / 2).toFloat()
        if (isSwipeRight) {
            // On a right swipe the icon trails 30 dp behind the card's moving left edge until it
            // reaches the centre, where it stops. For example, with left 40, dX 200 and density 2:
            // 40 + 200 - 60 - 96 = 84, which is less than 492, so 84 is used.
            val projectedIconX = left + dX - (30 * dm.density) - icon.width
            if (projectedIconX < iconX) {
                iconX = projectedIconX
            }
        } else {
            // This mirrors the right-swipe case. The icon follows 30 dp past the card's moving
            // right edge, but never left of centre.
            val projectedIconX = right + dX + (30 * dm.density)
            if (projectedIconX > iconX) {
                iconX = projectedIconX
            }
        }

        c.drawBitmap(icon, iconX, iconY, null)

        // super.onChildDraw is not called for swipes, so the card's offset has to be applied here.
        itemView.translationX = dX
    }
}
