/*
 * Image view holding a checked state. setChecked swaps between the merge and merge-selected
 * drawables, stores the state and notifies the listener. toggle only flips the stored state.
 */
package com.brireto.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import com.brireto.R

class MergeButton : AppCompatImageView, Checkable {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrSet: AttributeSet?) : super(context, attrSet)
    constructor(context: Context, attrSet: AttributeSet?, defInt: Int) : super(
        context,
        attrSet,
        defInt
    )

    private var merging: Boolean = false
    /**
     * Public, so it can be set directly or through setCheckChangedListener.
     */
    var listener: OnCheckChangedListener? = null

    override fun isChecked(): Boolean = merging

    override fun toggle() {
        println("+++ toggled")
        merging = !merging
    }

    /**
     * The listener is called on every call, even when the state does not change.
     */
    override fun setChecked(checked: Boolean) {
        setImageResource(if (checked) R.drawable.ic_merge_selected else R.drawable.ic_merge)
        merging = checked
        listener?.onCheckChanged(checked)
    }

    fun setCheckChangedListener(listener: OnCheckChangedListener) {
        this.listener = listener
    }

    interface OnCheckChangedListener {
        fun onCheckChanged(isChecked: Boolean)
    }
}
