/*
 * Hosts a receipt capture flow whose camera, placement and type-info screens are fragments swapped
 * into the content view by numeric id. The current receipt image URI lives in a BehaviorSubject
 * that starts at Uri.EMPTY, which the code treats as "no receipt yet". Fragments reach the
 * activity only through the ReceiptFragmentListener object, which forwards navigation, picture
 * bytes, cropped bitmaps and recognized text. A captured picture is turned upright and written to
 * a temporary JPEG on a worker thread, and a cropped bitmap is then written to a permanent JPEG
 * that replaces the temporary one. The final URI is returned to the caller, sent to an upload
 * service or opened in a new expense form, and the screen id, size, flag, URI and text survive
 * recreation through the saved instance state.
 */
package com.brireto.expense.receipt

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.provider.MediaStore
import com.brireto.R
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.transition.Slide
import com.google.android.material.snackbar.Snackbar
import com.scanlibrary.ScanConstants
import com.brireto.application.BriretoApplication
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainerActivity
import com.brireto.baseui.askForStoragePermission
import com.brireto.baseui.hasStoragePermission
import com.brireto.expense.ExpenseFormVG
import com.brireto.library.BriretoCrashLogger
import com.brireto.library.UnclassifiedReceiptUploader
import com.brireto.misc.Request
import com.brireto.realm.User
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import okio.buffer
import okio.sink

/**
 * Returns bitmap rotated by the amount specified in degrees
 */
fun Bitmap.rotateImage(degrees: Int): Bitmap {
    // Creates a new bitmap through the rotation matrix, so a 90 degree turn of a 4000x3000 image
    // yields 3000x4000; the original is left as it was.
    val matrix = Matrix()
    val nw = this.width
    val nh = this.height
    matrix.postRotate(degrees.toFloat())
    return Bitmap.createBitmap(this, 0, 0, nw, nh, matrix, true)
}

/**
 * @return intent to start gallery picker
 */
fun Activity.getGalleryIntent() =
        Intent.createChooser(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getString(R.string.select_image))

class ReceiptActivity : AppCompatActivity() {
    // Replays its latest URI to each new subscriber, so a fragment attached later still gets the
    // current receipt.
    val uriObs: Observable<Uri> = BehaviorSubject.createDefault(Uri.EMPTY)
    private var fragmentId : Int = 0
    // Byte count of the permanent JPEG, set in deleteTempFileAndSaveToPermanent and passed on as
    // EXTRA_IMAGE_SIZE.
    var permFileSize : Int = 0
    // True when the launching intent carries EXTRA_RETURN_URI, in which case the chosen image goes
    // back to the caller.
    var returnUrl : Boolean = false
    private var receiptText: String = ""

    // The cast holds because uriObs is built as a BehaviorSubject, and the default value keeps it
    // from being null.
    val receiptUri: Uri
        get() = (uriObs as BehaviorSubject<Uri>).value!!

    interface ReceiptFragmentListener{
        val uriObs : Observable<Uri>
        fun currentUri() : Uri
        fun navigateToReceiptPlacement()
        fun navigateToReceiptTypeInfo()
        fun navigateToNewReceipt()
        fun returnUrl() //Returns the current receipt uri to the caller
        fun uploadUnclassifiedReceipt()
        fun createNewExpense()
        fun galleryClicked()
        fun setSupportedSizes(sizes: List<Camera.Size>)
        fun getPreviewSize() : Camera.Size?
        fun newBitmapBytes(picture: ByteArray?)
        fun saveCroppedBitmap(bitmap: Bitmap)
        fun newUri(uri:Uri)
        fun newReceiptText(receiptText: String)
    }

    // Kept sorted by width so previewSize, the last entry, is the widest, e.g. widths 640, 1920,
    // 1280 give the 1920 entry; an empty list gives null.
    var supportedSizes : List<Camera.Size> = ArrayList()
    set(value) {field = value.sortedBy { it.width }}
    val previewSize
    get() = supportedSizes.lastOrNull()

    // Set to null in onDestroy, after which the load functions' non-null assertions would throw.
    private var fragmentListener : ReceiptFragmentListener? = object : ReceiptFragmentListener {
        override val uriObs: Observable<Uri>
            get() = this@ReceiptActivity.uriObs

        override fun currentUri(): Uri {
            return this@ReceiptActivity.receiptUri
        }

        // Screen ids: 0 is the camera, 1 is placement and 2 is type info.
        override fun navigateToReceiptPlacement() {
            loadFragment(1)
        }

        override fun navigateToReceiptTypeInfo() {
            loadFragment(2)
        }

        override fun navigateToNewReceipt() {
            loadFragment(0)
        }

        // Does nothing while no receipt exists; otherwise it passes the URI as a string, as data,
        // and with the file size, then closes.
        override fun returnUrl() {
            receiptUri.takeIf { it != Uri.EMPTY }?.let {
                val result = Intent().apply {
                    putExtra(EXTRA_IMAGE_URI, it.toString())
                    putExtra(EXTRA_IMAGE_SIZE, permFileSize)
                    data = it
                }
                setResult(RESULT_OK, result)
                finish()
            }
        }

        // The URI and text go as one-element arrays; from Android O onward a background start must
        // use startForegroundService.
        override fun uploadUnclassifiedReceipt() {
            receiptUri.takeIf { it != Uri.EMPTY }?.let {
                val classifyIntent = Intent(this@ReceiptActivity, UnclassifiedReceiptUploader::class.java).apply {
                    val argArray : Array<Parcelable> = arrayOf(it)
                    putExtra("com.brireto.receipt.EXTRA_RECEIPT_URIS", argArray)
                    putExtra("com.brireto.receipt.EXTRA_RECEIPT_TEXT", arrayOf(receiptText))
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(classifyIntent) else startService(classifyIntent)
            }
            // Finishes even when there is no receipt to upload.
            finish()
        }

        override fun createNewExpense() {
            receiptUri.takeIf { it != Uri.EMPTY }?.let {
                intent = Intent(this@ReceiptActivity, ViewContainerActivity::class.java)
                val extras = Bundle()
                // Requires a current user in Realm; the assertion throws if none is stored.
                val userToken = User.tokenString(User.getCurrent(BriretoApplication.getRealm(this@ReceiptActivity))!!)
                with(extras){
                    putInt(EXTRA_IMAGE_SIZE, permFileSize)
                    putString(EXTRA_IMAGE_TYPE, contentResolver.getType(receiptUri))
                    putString(EXTRA_IMAGE_URI, receiptUri.toString())
                }

                // The image extras are added on top of the intent built by createIntent.
                startActivity(BriretoVGActivity.createIntent(this@ReceiptActivity, ExpenseFormVG(0L, userToken), null).apply { putExtras(extras) })
                finish()
            }
        }

        override fun galleryClicked() {
            val photoIntent = getGalleryIntent()
            val contentView = this@ReceiptActivity.findViewById<View>(android.R.id.content)
            // resolveActivity returns null when no app handles the pick intent, so a message is
            // shown instead.
            if (photoIntent.resolveActivity(packageManager) != null){
                startActivityForResult(photoIntent, Request.REQUEST_GALLERY)
            }else{
                contentView?.let { Snackbar.make(it, R.string.no_gallery, Snackbar.LENGTH_LONG).show() }
            }
        }

        override fun setSupportedSizes(sizes: List<Camera.Size>) {
            supportedSizes = sizes
        }

        override fun getPreviewSize(): Camera.Size? {
            return this@ReceiptActivity.previewSize
        }

        // A null picture is ignored and the activity's handler is never called.
        override fun newBitmapBytes(picture: ByteArray?) {
            if (picture == null) return
            this@ReceiptActivity.newBitmapBytes(picture)
        }

        override fun saveCroppedBitmap(bitmap: Bitmap) {
            this@ReceiptActivity.saveCroppedBitmap(bitmap)
        }

        override fun newUri(uri: Uri) {
            this@ReceiptActivity.newUri(uri)
        }

        override fun newReceiptText(receiptText: String) {
            this@ReceiptActivity.receiptText = receiptText
        }


    }

    override fun onSaveInstanceState(outState: Bundle) {
        with(outState){
            putInt("fragment_id", fragmentId)
            putBoolean(EXTRA_RETURN_URI, returnUrl)
            putParcelable("current_uri", receiptUri)
            putInt("file_size", permFileSize)
            putString("receipt_text", receiptText)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        restoreState(savedInstanceState)
    }

    // Pushing the restored URI through newUri lets current subscribers see the restored receipt.
    private fun restoreState(savedInstanceState: Bundle) {
        with(savedInstanceState) {
            //restore fragment
            fragmentId = getInt("fragment_id",0)
            permFileSize = getInt("file_size", 0)
            returnUrl = getBoolean(EXTRA_RETURN_URI, false)
            // A missing URI falls back to Uri.EMPTY, the no-receipt value.
            val imageUri = getParcelable<Uri>("current_uri") ?: Uri.EMPTY
            receiptText = getString("receipt_text") ?: ""
            newUri(imageUri)
        }
    }

    // Only a successful gallery result is handled; a cancelled pick leaves the state unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK){
            if (requestCode == Request.REQUEST_GALLERY){
                val contentView = this@ReceiptActivity.findViewById<View>(android.R.id.content)
                val selectedImage = data?.data
                if (selectedImage != null) {
                    newUri(selectedImage)
                    fragmentListener?.navigateToReceiptPlacement()
                }else{
                    contentView?.let {
                        Snackbar.make(it, R.string.error_image_from_gallery, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    init {
        (uriObs as BehaviorSubject<Uri>).onNext(Uri.EMPTY)
    }

    private fun getCurrentUri() : Uri?{
        return if (receiptUri == Uri.EMPTY) null else receiptUri
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)
        // hasExtra is enough, so the extra's value does not matter.
        if (intent.hasExtra(EXTRA_RETURN_URI))
            returnUrl = true
        if (savedInstanceState != null){
            restoreState(savedInstanceState)
        }
        //check for permission
        if (!hasStoragePermission()){
            askForStoragePermission(R.string.permission_storage_rationale)
        }
        // Resets the flag shared by ReceiptFragment instances, allowing one camera permission
        // request per activity creation.
        ReceiptFragment.shouldAskPermission = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Builds a permission-to-result map; if write storage is missing from the result, the
        // lookup gives null, which is not GRANTED, so the activity finishes as it does on denial.
        if (requestCode == REQUEST_STORAGE_PERMISSION){
            val permissionResult = permissions.indices.map {
                it to it
            }.map { permissions[it.first] to grantResults[it.second] }.toMap()

            if (permissionResult[Manifest.permission.WRITE_EXTERNAL_STORAGE] != PackageManager.PERMISSION_GRANTED)
                finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the saved screen id, so a restored activity shows the same screen again.
        loadFragment(fragmentId)
    }

    private fun loadFragment(id : Int){
        fragmentId = id
        // The id is always recorded, but the transaction is committed only once started; otherwise
        // onResume loads the screen later.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)){
            when(id){
                0 -> loadReceiptFragment()
                1 -> loadReceiptPlacement()
                2 -> loadReceiptTypeDescription()
            }
        }
    }

    // Added to the back stack, so Back returns to the previous screen.
    private fun loadReceiptTypeDescription() {
        val receiptTypeFragment = ReceiptTypeInfoFragment.getInstance(fragmentListener!!)
        with(receiptTypeFragment){
            enterTransition = Slide(Gravity.BOTTOM)
            exitTransition = Slide(Gravity.BOTTOM)
        }
        supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                receiptTypeFragment
        ).addToBackStack("Receipt Type Info").commit()
    }

    // Not added to the back stack, so it replaces whatever is shown.
    private fun loadReceiptFragment() {
        supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                ReceiptFragment.getInstance(fragmentListener!!)
        ).commit()
    }

    // Drops the listener so fragments holding it cannot call into a destroyed activity.
    override fun onDestroy() {
        fragmentListener = null
        super.onDestroy()
    }

    private fun loadReceiptPlacement(){
        supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                ReceiptPlacementFragment.getInstance(fragmentListener!!, returnUrl)
        ).commit()
    }

    fun newUri(uri:Uri){
        (uriObs as BehaviorSubject<Uri>).onNext(uri)
    }

    // Runs on a worker thread; the subject emits the new URI on that thread, so observers must
    // switch threads themselves before touching views.
    fun newBitmapBytes(bitmapBytes : ByteArray){
        thread {
            val baos = ByteArrayOutputStream()
            var bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
            // A landscape frame is turned upright, e.g. 1920x1080 becomes 1080x1920; a portrait
            // frame is kept as it is.
            if (bitmap.width > bitmap.height){
                //rotate image
                bitmap = bitmap.rotateImage(90)
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            val bytes = baos.toByteArray()
            val file = ScanConstants.createTempImageFile()
            // The URI is published only after the whole JPEG is written and the sink is closed by
            // use.
            if (file.exists()) {
                try {
                    val sink = file.sink().buffer()
                    sink.use {
                        it.write(bytes)
                    }
                    val uri = Uri.fromFile(file)
                    newUri(uri)
                } catch (e: IOException) {
                    e.printStackTrace()
                    runOnUiThread { errorCreatingTempFile(e) }
                }
            }else{
                errorCreatingTempFile(null)
            }
        }
    }

    // Logs the exception when one is given, then shows a message and closes the activity once the
    // message is dismissed; with no content view nothing is shown and nothing closes.
    private fun errorCreatingTempFile(ex: Exception?){
        ex?.let { BriretoCrashLogger.logException(it) }
        val currentView = findViewById<View>(android.R.id.content)
        currentView?.let {Snackbar.make(it, R.string.error_creating_receipt_file, Snackbar.LENGTH_LONG).apply {
            addCallback(object: Snackbar.Callback(){
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    finish()
                }
            })
        }.show()}
    }

    // Compression runs off the main thread at quality 90.
    fun saveCroppedBitmap(bitmap: Bitmap) {

        thread {
            //save image
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            val permBitmapBytes = baos.toByteArray()
            deleteTempFileAndSaveToPermanent(permBitmapBytes)
        }
    }

    // Writes the cropped JPEG to a permanent file, points the subject at it, then deletes the
    // temporary file.
    private fun deleteTempFileAndSaveToPermanent(permBitmapBytes: ByteArray) {
        val permFile = ScanConstants.createPermanentImageFile()
        // Read before newUri replaces it, so the later delete targets the old temporary file and
        // not the new permanent one.
        val tempFileUri = getCurrentUri()
        // Set before the write, so it holds the new size even if the write fails.
        permFileSize = permBitmapBytes.size
        if (permFile.exists()) {
            try {
                permFile.sink().buffer().use {
                    it.write(permBitmapBytes)
                }
            } catch (e: IOException) {
                runOnUiThread { errorCreatingTempFile(e) }
                return
            }
            val uri = Uri.parse(permFile.toURI().toString())
            newUri(uri)
            //delete temporary file
            tempFileUri?.let {
                // Only URIs whose text contains TEMP_RECEIPT are deleted, so a gallery image is
                // never removed.
                if (it.toString().contains("TEMP_RECEIPT"))
                    it.path?.let { path -> File(path).delete() }
            }
        }
        else{
            errorCreatingTempFile(null)
        }
    }

    companion object {
        const val EXTRA_IMAGE_URI = "image_uri"
        const val EXTRA_IMAGE_TYPE = "image_type"
        const val EXTRA_IMAGE_SIZE = "image_size"
        const val EXTRA_RETURN_URI = "return_uri"
        const val RESULT_DELETED = 97292
        /**
         * Matched in onRequestPermissionsResult for the storage request.
         */
        const val REQUEST_STORAGE_PERMISSION = 97222
    }
}
