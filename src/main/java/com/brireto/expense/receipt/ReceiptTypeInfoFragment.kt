/*
 * Inflates the receipt-type info layout and has no view logic of its own; getInstance puts the
 * listener into a plain field, which the system does not restore when it recreates the fragment.
 */
package com.brireto.expense.receipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brireto.R

class ReceiptTypeInfoFragment: Fragment() {

	var listener: ReceiptActivity.ReceiptFragmentListener? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_receipt_type_info, container, false)
	}

	companion object {
		fun getInstance(listener: ReceiptActivity.ReceiptFragmentListener) =
			ReceiptTypeInfoFragment().also { it.listener = listener }
	}
}
