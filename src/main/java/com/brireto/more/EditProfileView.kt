/*
 * Lets the current user edit their profile and logo. The inputs are filled from the stored User,
 * and each text change is passed to the presenter and mirrored in the header labels; Save then
 * asks the presenter to update the user. The logo goes through these steps: a tap checks storage
 * permission and opens the gallery, onResult keeps the picked Uri, onResume loads it with Glide,
 * and glideListener shows the image and sends only a picked one on as JPEG. editedUri is kept in
 * the saved state so a picked logo is loaded again after recreation.
 */
package com.brireto.more

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.brireto.GlideApp
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.ViewContainer
import com.brireto.baseui.askForStoragePermission
import com.brireto.baseui.hasStoragePermission
import com.brireto.expense.receipt.getGalleryIntent
import com.brireto.library.HttpResponseException
import com.brireto.library.ImageFileManipulation
import com.brireto.library.Utils
import com.brireto.misc.Request
import com.brireto.realm.User
import com.brireto.server.API
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import retrofit2.Response

class EditProfileView : BaseContainedView, ProfileViewContract.View {

	private lateinit var presenter: ProfileViewContract.Presenter
	val user: User

	private lateinit var fullName: TextView
	private lateinit var phoneNumberLabel: TextView

	private lateinit var firstName: EditText
	private lateinit var lastName: EditText
	private lateinit var email: EditText
	private lateinit var phoneNumber: EditText

	/**
	 * Uri picked in the gallery; onResume loads it in place of user.logo.
	 */
	private var editedUri: Uri? = null
	/**
	 * Read from the picked image each time loadLogo(Uri) runs.
	 */
	var orientation: Int = 0

	val glideListener: RequestListener<Drawable>

	constructor(context: Context, container: ViewContainer, arguments: Bundle) : super(context, container, arguments) {
		presenter = EditProfilePresenter(API.getInstance().apiService, User.getCurrent(container.realm))
		user = User.getCurrent(container.realm)

		View.inflate(context, R.layout.view_edit_profile, this)

		fullName = findViewById(R.id.fullName)
		phoneNumberLabel = findViewById(R.id.phoneNumberLabel)

		firstName = findViewById(R.id.firstName)
		lastName = findViewById(R.id.lastName)
		email = findViewById(R.id.email)
		phoneNumber = findViewById(R.id.phoneNumber)

		// The presenter needs the view before any text watcher calls it.
		presenter.setView(this)

		updateLabels()
		// The inputs are filled before the watchers are added, so the starting values are not
		// reported to the presenter as edits.
		updateInputs()

		addFocusListeners()
		initializeTextWatchers()

		findViewById<View>(R.id.buttonSave).setOnClickListener(this::saveClicked)
		findViewById<View>(R.id.editLogo).setOnClickListener(this::editLogoClicked)

		glideListener = object : RequestListener<Drawable> {
			override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
				this@EditProfileView.post {
					Snackbar.make(this@EditProfileView, R.string.error_loading_image, Snackbar.LENGTH_LONG).show()
				}

				// Returning false lets Glide go on with its own failure handling for the target.
				return false
			}

			override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
				// A Drawable that is not a BitmapDrawable gives null, so nothing is shown or sent.
				val logoBitmap = (resource as? BitmapDrawable)?.bitmap
				// Only a logo picked in the gallery is passed to the presenter; the saved one is
				// just shown.
				val isPickedLogo = model != null && model == editedUri?.toString()

				this@EditProfileView.post {
					logoBitmap?.let { bitmap ->
						findViewById<ImageView>(R.id.companyLogo).setImageBitmap(bitmap)

						if (isPickedLogo) {
							val baos = ByteArrayOutputStream()

							// Any picked format is encoded again as JPEG at quality 90 and handed
							// over as an in-memory stream.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)

							val inputStream = ByteArrayInputStream(baos.toByteArray())

							presenter.updateLogo(inputStream)
						}
					}
				}

				// Returning true stops Glide from setting the resource itself; the posted block
				// sets the bitmap instead.
				return true
			}

		}
	}

	//Contract
	override fun onUserUpdated() {
		hideLoading()
		onBackPressed()
	}

	override fun onLoading() {
		findViewById<View>(R.id.pairViewProgress).visibility = View.VISIBLE
	}

	private fun hideLoading() {
		findViewById<View>(R.id.pairViewProgress).visibility = View.GONE
	}

	override fun onError(response: Response<*>?, throwable: Throwable?) {
		hideLoading()

		// IOException gives the no-internet text, HttpResponseException gives the response's error
		// text or, with no response, the exception message, and any other case, null included,
		// gives the unknown-error text.
		val msg = when (throwable) {
			is IOException -> resources.getString(R.string.error_no_internet)
			is HttpResponseException -> {
				response?.let {
					Utils.getErrorMessageFromResponse(it, resources, "")
				}?: run {
					throwable.message
				}
			}
			else -> resources.getString(R.string.error_unknown)
		}

		// The message is null only when an HttpResponseException with no response has no message;
		// then nothing is shown.
		msg?.let {
			Snackbar.make(this, it, Snackbar.LENGTH_LONG).show()
		}
	}

	override fun onResume() {
		super.onResume()

		// A picked image wins over the saved logo; a null or empty saved logo loads nothing.
		editedUri?.let { loadLogo(it) }?: run {
			user.logo?.let { logo ->
				if (logo.isNotEmpty()) {
					loadLogo(logo)
				}
			}

		}

	}

	override fun onSaveInstanceState(): Parcelable? {
		val bundle = Bundle()
		// The parent state sits under "super" so the bundle can carry this view's own keys too.
		bundle.putParcelable("super", super.onSaveInstanceState())

		editedUri?.let {
			bundle.putParcelable("editedUri", it)
		}

		return bundle
	}

	override fun onRestoreInstanceState(state: Parcelable?) {
		val bundle = state as Bundle
		// editedUri is restored only when a parent state was saved.
		val superState: Parcelable? = bundle.getParcelable("super")

		superState?.let {
			super.onRestoreInstanceState(it)

			val parcel: Uri? = bundle.getParcelable("editedUri")

			parcel?.let {
				editedUri = it
			}
		}
	}


	/**
	 * Only a successful gallery result is used, and it only stores the Uri; the image is loaded in
	 * onResume.
	 */
	override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				Request.REQUEST_GALLERY -> {
					data?.data?.let {
						editedUri = it
					}
				}
			}
		}
	}

	/**
	 * When write-storage is granted for this request, the logo tap is repeated so the gallery
	 * opens without a second tap.
	 */
	override fun onRequestPermissionsResult(code: Int, results: Map<String, Int>) {
		when (code) {
			97222 -> {
				results[Manifest.permission.WRITE_EXTERNAL_STORAGE]?.let { granted ->
					if (granted == PackageManager.PERMISSION_GRANTED) {
						editLogoClicked(this)
					}
				}
			}
		}
	}

	private fun loadLogo(uri: String) {
		// Both caches are skipped, so each load reads the image again instead of reusing an older
		// copy.
		GlideApp.with(this)
				.load(uri)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.listener(glideListener)
				.into(findViewById<ImageView>(R.id.companyLogo))
	}

	private fun loadLogo(uri: Uri) {
		orientation = ImageFileManipulation.getPhotoOrientation(context, uri)
		loadLogo(uri.toString())
	}

	private fun editLogoClicked(view: View) {
		// Without permission this only asks; the gallery opens after the grant via
		// onRequestPermissionsResult.
		if ((container.containerActivity as Activity).hasStoragePermission()) {
			val intent = (context as Activity).getGalleryIntent()
			container.startActivityForResult(intent, Request.REQUEST_GALLERY)
		} else {
			(container.containerActivity as Activity).askForStoragePermission(R.string.permission_logo_rationale)
		}
	}

	private fun initializeTextWatchers() {
		firstName.addTextChangedListener(EditProfileWatcher {
			// A cleared field sends "" to the presenter while the header keeps the stored name,
			// e.g. clearing "Ann" with last name "Lee" still shows "Ann Lee".
			val value = if (it.isEmpty()) user.firstname else it

			presenter.updateFirstName(it)
			fullName.text = "$value ${lastName.text}"
		})

		lastName.addTextChangedListener(EditProfileWatcher {
			val value = if (it.isEmpty()) user.lastname else it

			presenter.updateLastName(it)
			fullName.text = "${firstName.text} $value"
		})

		email.addTextChangedListener(EditProfileWatcher {
			presenter.updateEmail(it)
		})

		phoneNumber.addTextChangedListener(object : PhoneNumberFormattingTextWatcher() {
			override fun afterTextChanged(s: Editable?) {
				// The parent's formatting runs first, so the text passed on is the formatted
				// number.
				super.afterTextChanged(s)

				// An empty field sends "" but the label falls back to the stored number.
				if (s != null && s.isEmpty()) {
					presenter.updatePhone("")
					phoneNumberLabel.text = user.phone_number
				} else {
					presenter.updatePhone(s.toString())
					phoneNumberLabel.text = s.toString()
				}
			}
		})
	}

	private fun addFocusListeners() {
		// Setting the stored value back also fires the field's watcher, which sends that value to
		// the presenter.
		firstName.onFocusChangeListener = ProfileFocusListener {
			firstName.setText(user.firstname)
		}

		lastName.onFocusChangeListener = ProfileFocusListener {
			lastName.setText(user.lastname)
		}

		email.onFocusChangeListener = ProfileFocusListener {
			email.setText(user.email)
		}

		phoneNumber.onFocusChangeListener = ProfileFocusListener {
			phoneNumber.setText(user.phone_number)
		}
	}

	private fun updateInputs() {
		firstName.setText(user.firstname)
		lastName.setText(user.lastname)
		email.setText(user.email)
		phoneNumber.setText(user.phone_number)
	}

	private fun updateLabels() {
		fullName.text = "${user.firstname} ${user.lastname}"
		phoneNumberLabel.text = user.phone_number
	}

	private fun saveClicked(view: View) {
		presenter.updateUser()
	}
}
