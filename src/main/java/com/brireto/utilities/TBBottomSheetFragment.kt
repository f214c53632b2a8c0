/*
 * Bottom sheet that inflates the layout id given to instance() and saves it under "layout_res", so
 * a recreated fragment inflates the same layout. setupView lives in the companion, so every
 * instance shares one callback.
 */
package com.brireto.utilities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TBBottomSheetFragment : BottomSheetDialogFragment() {

    var layoutRes: Int = 0
    companion object {
        fun instance(layoutRes: Int): TBBottomSheetFragment{
            val f = TBBottomSheetFragment()
            f.layoutRes = layoutRes
            return f
        }
        var setupView: ((View) -> Unit)? = null
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A recreated fragment starts with layoutRes 0, so the saved id is read back and stored
        // for the next save.
        val layoutRes = savedInstanceState?.getInt("layout_res", layoutRes) ?: layoutRes
        this.layoutRes = layoutRes
        val view = inflater.inflate(layoutRes, container, false)
        setupView?.invoke(view)
        return view
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("layout_res", layoutRes)
        super.onSaveInstanceState(outState)
    }
}
