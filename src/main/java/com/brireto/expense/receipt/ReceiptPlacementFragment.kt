/*
 * Shows a receipt image in a crop view, lets the user crop it, and forwards the results and button
 * clicks to a ReceiptFragmentListener. Images arrive through the listener's uriObs stream, which
 * is subscribed in onResume and disposed in onPause. After a crop, the fragment either reveals the
 * "not sure" text or, when returnUrl is set, watches uriObs and calls returnUrl once the Uri
 * changes. The listener is set only by getInstance, but returnUrl is also written to the saved
 * state.
 */
package com.brireto.expense.receipt

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import com.brireto.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class ReceiptPlacementFragment : Fragment() {

	/**
	 * If it is null when onCreateView runs, the buttons get no click
	 * listener.
	 */
	private var onClickListener: ((View) -> Unit)? = {
		when (it.id) {
			R.id.button_crop -> cropImageClicked()
			R.id.text_not_sure -> textNotSureClicked()
			R.id.button_manual_expense -> manualExpenseClicked()
			R.id.button_smart_match -> smartMatchClicked()
		}
	}
	private var receiptFragmentListener: ReceiptActivity.ReceiptFragmentListener? = null
	private var uriDisposable: Disposable? = null
	private var returnDisposable: Disposable? = null
	/**
	 * When true, the crop button reads Confirm and cropping hands control back to the listener
	 * instead of showing the follow-up text.
	 */
	var returnUrl = false

	private lateinit var notSureText: TextView
	private lateinit var cropButton: Button
	private lateinit var receiptView: CropView
	/**
	 * Detached from the crop view in onDestroyView and set again by a later onCreateView.
	 */
	var cropListener: CropView.Listener? = object: CropView.Listener {
		override fun onIsCroppedChanged(isCropped: Boolean) {
			// Hides the crop button once a crop exists and shows it again when the crop is
			// cleared.
			cropButton.visibility = if (isCropped) View.GONE else View.VISIBLE
		}

		override fun newReceipt() {
			receiptFragmentListener?.navigateToNewReceipt()
		}

		override fun onReceiptText(text: String) {
			receiptFragmentListener?.newReceiptText(text)
		}

		override fun imageCropped() = saveCroppedBitmap()
	}

	private fun textNotSureClicked() {
		receiptFragmentListener?.navigateToReceiptTypeInfo()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putBoolean(RETURN_URL, returnUrl)
		super.onSaveInstanceState(outState)
	}

	private fun cropImageClicked() {
		// Captured before cropping so the subscription below can tell when a new Uri arrives;
		// without a listener or Uri, the click does nothing.
		val originalCurrentUri = receiptFragmentListener?.currentUri()
		originalCurrentUri?.let {
			// A second click saves the existing crop instead of cropping again.
			if (!receiptView.imageView.imageCropped) {
				receiptView.cropImage()
			}
			saveCroppedBitmap()
			if (!returnUrl) {
				// Animates the two visibility changes below; this needs the fragment's view to
				// exist.
				TransitionManager.beginDelayedTransition(view as ViewGroup)
				notSureText.visibility = View.VISIBLE
				cropButton.visibility = View.GONE
			} else {
				// Return once the current Uri differs from the one before cropping
				returnDisposable?.dispose()
				returnDisposable = receiptFragmentListener!!.uriObs.subscribe {
					// Uris equal to the pre-crop one are ignored, and every later different Uri
					// calls returnUrl while this subscription lives.
					if (it != originalCurrentUri) {
						receiptFragmentListener?.returnUrl()
					}
				}
			}
		}
	}

	private fun saveCroppedBitmap() {
		receiptView.getImageBitmap()?.let { bitmap ->
			receiptFragmentListener?.saveCroppedBitmap(bitmap)
		}
	}

	override fun onResume() {
		super.onResume()
		if (receiptFragmentListener != null) {
			// Only load non-empty temporary receipt or content Uris
			uriDisposable = receiptFragmentListener!!.uriObs
				.filter {
					it != Uri.EMPTY
				}
				.filter {
					val uriStr = it.toString()
					uriStr.contains("TEMP_RECEIPT")
							|| uriStr.contains("content://")
				}
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe {
					receiptView.loadUri(it)
				}
		}
	}

	override fun onPause() {
		uriDisposable?.dispose()
		super.onPause()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val layout = inflater.inflate(R.layout.view_new_receipt_placement, container, false)
		receiptView = layout.findViewById(R.id.crop_view)
		cropButton = layout.findViewById(R.id.button_crop)
		notSureText = layout.findViewById(R.id.text_not_sure)
		val viewListener = onClickListener?.let { c -> View.OnClickListener { v -> c(v) } }
		cropButton.setOnClickListener(viewListener)
		layout.findViewById<View>(R.id.button_smart_match).setOnClickListener(viewListener)
		layout.findViewById<View>(R.id.button_manual_expense).setOnClickListener(viewListener)
		notSureText.setOnClickListener(viewListener)
		receiptView.listener = cropListener
		// A saved value overrides the one from getInstance; without saved state, the current value
		// stays.
		returnUrl = savedInstanceState?.getBoolean(RETURN_URL, returnUrl) ?: returnUrl
		if (returnUrl) {
			cropButton.setText(R.string.label_confirm)
			cropButton.visibility = View.VISIBLE
		}
		return layout
	}

	override fun onDestroyView() {
		uriDisposable?.dispose()
		returnDisposable?.dispose()
		// Detaches callbacks so the crop view cannot reach this fragment's views after they are
		// destroyed.
		receiptView.listener = null
		super.onDestroyView()
	}

	private fun manualExpenseClicked() {
		receiptFragmentListener?.createNewExpense()
	}

	private fun smartMatchClicked() {
		receiptFragmentListener?.uploadUnclassifiedReceipt()
	}

	companion object {
		private const val RETURN_URL = "return_url"
		fun getInstance(
			listener: ReceiptActivity.ReceiptFragmentListener,
			returnUrl: Boolean
		): ReceiptPlacementFragment {
			// The listener is set as a property, so the system does not restore it when it
			// recreates this fragment.
			return ReceiptPlacementFragment().also {
				it.receiptFragmentListener = listener
				it.returnUrl = returnUrl
			}
		}
	}
}
