/*
 * Shows one expense's receipt image and lets the user pick a new one, delete it, save it or
 * download it, then hands the outcome back to the container as a result. The arguments bundle
 * supplies the expense id, image URI, size, type and receipt id, and onResume loads the image
 * through Glide. A Glide listener swaps the spinners for the image, or for a download button when
 * loading fails. A picked receipt comes back through onResult and is saved at once. Delete and
 * save both close the view with a result code, and DownloadTask streams a remote file to disk
 * while posting notifications that share one id.
 */
package com.brireto.expense.receipt

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.brireto.GlideApp
import com.brireto.GlideRequest
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.ExpenseDataManager
import com.brireto.library.FileUtils
import com.brireto.library.FormDeleteActionListener
import com.brireto.misc.Request.RECEIPT_REQUEST_CODE
import com.brireto.realm.Expense
import com.brireto.realm.User
import com.brireto.server.API
import com.brireto.ui.CardButton
import com.brireto.ui.ConfirmationDialog

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.BufferedSink

import okio.buffer
import okio.sink

import timber.log.Timber

class ExpenseEditReceipt(context: Context, container: ViewContainer, arguments: Bundle) : BaseContainedView(context, container, arguments) {

    /**
     * Stays null when the arguments carry no positive expense id or when the Realm lookup throws.
     */
    private var mExpense: Expense? = null
    /**
     * Size in bytes; it is narrowed to Int when written into the result Intent.
     */
    private var mImageSize: Long = 0
    /**
     * Only written and read by onSaveInstanceState and onRestoreInstanceState in this class.
     */
    private var mPotentialImageFile: Uri? = null
    private var mImageUri: String? = ""
    /**
     * -1 means there is no server-side receipt, so delete only reports RESULT_DELETED and does not
     * call the data manager.
     */
    private var mReceiptId: Long = -1
    private var mImageType: String = ""

    companion object {
        const val EXTRA_IMAGE_URI = "image_uri"
        const val EXTRA_IMAGE_SIZE = "image_size"
        const val EXTRA_IMAGE_TYPE = "image_type"
        const val EXTRA_RECEIPT_ID = "receipt_id"
        const val EXPENSE_ID_KEY = "com.brireto.EXPENSE_ID"
        /**
         * Result code returned to the caller when the receipt is removed; it sits beside
         * Activity.RESULT_OK from onSaveClick.
         */
        const val RESULT_DELETED = 97292
        /**
         * Upper bound in bytes for each read in DownloadTask.
         */
        const val CHUNK_SIZE = 2048L
    }

    private var deleteRunnable: Runnable? = null
    private var deleteListener: FormDeleteActionListener? = null
    /**
     * Notification id for the next download; it starts at 23 in init and goes up by one per
     * download, so each download gets its own notification.
     */
    var downloadId: Int = 0
    private lateinit var imageView: ImageView
    private lateinit var glideTarget: ImageView
    private lateinit var progressView: ProgressBar
    private lateinit var deleteProgress: ProgressBar
    private lateinit var deleteButton: ImageButton
    private lateinit var downloadView: CardButton
    private lateinit var receiptNotAttachedView: View

    init {
        loadExpense(arguments)
        // Inflation has to come before the findViewById calls below, or the lateinit views would
        // be bound to nothing.
        inflate(context, R.layout.view_expense_edit_receipt, this)

        imageView = findViewById<ImageView>(R.id.crop_view)
        glideTarget = findViewById<ImageView>(R.id.glideTarget)
        progressView = findViewById<ProgressBar>(R.id.receipt_image_progress)
        deleteProgress = findViewById<ProgressBar>(R.id.save_block_activity_indicator)
        deleteButton = this.findViewById<ImageButton>(R.id.save_block_delete)
        downloadView = this.findViewById<CardButton>(R.id.download)
        receiptNotAttachedView = this.findViewById<View>(R.id.receipt_not_attached)

        setupClickListeners()
        mImageUri = arguments.getString(EXTRA_IMAGE_URI, null)
        mReceiptId = arguments.getLong(EXTRA_RECEIPT_ID, -1)
        // The size is stored as an Int in the bundle and widened here; a missing key gives 0.
        mImageSize = arguments.getInt(EXTRA_IMAGE_SIZE).toLong()
        mImageType = arguments.getString(EXTRA_IMAGE_TYPE) ?: ""
        downloadId = 23

        // When run, this sets RESULT_DELETED with an empty Intent and closes the view; it is
        // handed to the FormDeleteActionListener below.
        deleteRunnable = Runnable {
            val data = Intent()
            this.setResult(RESULT_DELETED, data)
            this.finish()
        }

        deleteListener = FormDeleteActionListener(mContext, this, deleteRunnable)
    }

    /**
     * Set on item click listeners.
     */
    private fun setupClickListeners() {
        // One listener dispatches on the clicked view's id; any id not listed is ignored.
        val clickListener = OnClickListener {
            when (it.id) {
                R.id.button_new_receipt -> newReceiptClicked()
                R.id.save_block_cancel -> onCancelClick()
                R.id.save_block_delete -> onDeleteClick()
                R.id.save_block_save -> onSaveClick()
                R.id.back -> onBackClick()
                R.id.download -> onDownloadClick()
            }
        }
        findViewById<View>(R.id.button_new_receipt).setOnClickListener(clickListener)
        findViewById<View>(R.id.back).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_cancel).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_delete).setOnClickListener(clickListener)
        findViewById<View>(R.id.save_block_save).setOnClickListener(clickListener)
        findViewById<View>(R.id.download).setOnClickListener(clickListener)
    }

    private fun loadExpense(arguments: Bundle) {
        //Load the expense
        val expenseId = arguments.getLong(EXPENSE_ID_KEY, 0)
        // The default of 0 stands for a missing id, so only positive ids are looked up.
        if (expenseId > 0) {
            try {
                // findFirst returns null when no expense has this id, which also leaves mExpense
                // null.
                mExpense = container.realm.where(Expense::class.java).equalTo("id", expenseId).findFirst()
            } catch (e: Exception) {
                // Ignore. Failed object.
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // The image is reloaded on every resume, so a URI restored by onRestoreInstanceState is
        // shown again.
        loadImage(mImageUri)
    }

    override fun finish() {
        super.finish()
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onResult(requestCode, resultCode, data)

        if (requestCode == RECEIPT_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A RESULT_OK with no Intent throws at the !!, and an Intent without a data
                    // URI throws IllegalArgumentException.
                    val contentURI = data!!.data
                            ?: throw IllegalArgumentException("The result cannot be null!")
                    setImage(contentURI)
                }
                else -> return
            }
        }
    }

    private fun setImage(contentURI: Uri) {
        // Returns without touching any state when mContext is null.
        val context = mContext ?: return

        mImageUri = contentURI.toString()
        // A size of zero is accepted; only a negative size throws.
        mImageSize = FileUtils.getSize(context, contentURI)
        if (mImageSize < 0) {
            throw IllegalStateException("eh? the file size is negative")
        }
        // The type is set to JPEG whatever the picked content actually is.
        mImageType = "image/jpeg"
        // Saving right away means a picked receipt closes this view with RESULT_OK instead of
        // previewing it here.
        onSaveClick()
    }

    private fun newReceiptClicked() {
        val args = Bundle()
        args.putBoolean("return_uri", true)
        // The picked image comes back through onResult under RECEIPT_REQUEST_CODE.
        this.container.goTo(ReceiptActivity::class.java, RECEIPT_REQUEST_CODE,
                args, BaseViewContainerActivity.slideUpDown)
    }

    private fun onBackClick() {
        this.finish()
    }

    private fun onCancelClick() {
        this.finish()
    }

    private fun onDeleteClick() {

        // With no image, the user only sees a toast and no result is set.
        if (checkIfReceiptNotAttached()) {
            return
        }


        // A known receipt id needs confirmation and a server delete through ExpenseDataManager;
        // without one, the image was never stored, so the view closes right away as deleted.
        if (this.mReceiptId != -1L) {
            ConfirmationDialog(this, R.string.title_delete_receipt, R.string.confirm_delete_receipt, Runnable {
                val manager = ExpenseDataManager(this)
                manager.deleteReceipt(this.mReceiptId, this.deleteListener)
            }).show()
        } else {
            this.setResult(RESULT_DELETED, Intent())
            this.finish()
        }
    }

    private fun onSaveClick() {

        val data = Intent()
        // The extra keys match the argument keys, so the caller can pass this data straight back
        // in when it reopens the view.
        data.putExtra(EXTRA_IMAGE_URI, mImageUri)
        data.putExtra(EXTRA_IMAGE_SIZE, mImageSize.toInt())
        data.putExtra(EXTRA_IMAGE_TYPE, mImageType)

        this.setResult(Activity.RESULT_OK, data)
        this.finish()
    }

    private fun onDownloadClick() {
        this.mImageUri?.let {
            // Only http(s) URLs are downloaded; local URIs are ignored.
            if (!it.startsWith("http"))
                return
            // The current downloadId is used and then incremented, so the first download posts as
            // 23 and the next as 24.
            DownloadTask(this.getContext(), it, this.downloadId++).execute()
        }
    }

    override fun onDestroy() {
        // Drops the references to the delete runnable and listener when the view is destroyed.
        this.deleteListener = null
        this.deleteRunnable = null
    }

    private fun checkIfReceiptNotAttached(): Boolean {
        if (this.mImageUri == null) {
            noReceiptAttached()
            return true
        }

        if (this.mImageUri!!.isEmpty() || this.mImageUri == "file://") {
            noReceiptAttached()
            return true
        }

        return false
    }

    private fun noReceiptAttached() {
        Toast.makeText(this.mContext, R.string.no_receipt_attached, Toast.LENGTH_LONG).show()
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The parent's state is nested under "super" so onRestoreInstanceState can hand it back.
        bundle.putParcelable("super", super.onSaveInstanceState())
        // A null value is saved as "". The image URI comes back as null, which
        // checkIfReceiptNotAttached still treats as no receipt.
        bundle.putString("potentialImage", mPotentialImageFile?.toString() ?: "")
        bundle.putString("imageUri", mImageUri ?: "")
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val bundle = state as Bundle
        // The parent state is restored first, before this view's own fields.
        bundle.getParcelable<Parcelable>("super")?.let { super.onRestoreInstanceState(it) }
        // A saved "" still yields a non-null Uri here, unlike imageUri below, which maps "" back
        // to null.
        bundle.getString("potentialImage")?.let { mPotentialImageFile = Uri.parse(it) }
        // An empty string turns back into null, so onResume shows the camera placeholder.
        mImageUri = bundle.getString("imageUri")?.takeIf { it.isNotEmpty() }
    }

    /**
     * A non-null URL puts the view in its loading state and starts Glide, and glideListener ends
     * that state; null shows the camera placeholder and the "not attached" message at once.
     */
    private fun loadImage(url: String?) {
        if (url != null) {
            imageView.visibility = View.GONE
            downloadView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
            deleteProgress.visibility = View.VISIBLE
            // Delete is hidden but keeps its layout space while the spinners run.
            deleteButton.visibility = View.INVISIBLE
            receiptNotAttachedView.visibility = View.GONE

            //If the receipt is sent from the server, add the authentication header to the url
            if (url.startsWith("http")) {
                // The token comes from the current user in the container's Realm and is sent as
                // the Authorization header only for remote URLs.
                val tokenString = User.tokenString(User.getCurrent(container.realm))

                val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                        .addHeader("Authorization", tokenString)
                        .build())

                val request: GlideRequest<Drawable> = GlideApp.with(this.getContext()).load(glideUrl).addListener(glideListener)
                // Loading targets glideTarget, but on success the listener copies the drawable
                // into imageView itself.
                request.into(glideTarget)
            } else {
                // If it is a local standard url, just load it without any extra headers
                val request: GlideRequest<Drawable> = GlideApp.with(this.getContext()).load(url).addListener(glideListener)
                request.into(glideTarget)
            }
        } else {
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(R.drawable.ic_camera_orange)

            progressView.visibility = View.GONE
            deleteProgress.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE
            downloadView.visibility = View.GONE
            receiptNotAttachedView.visibility = View.VISIBLE
        }
    }

    /**
     * onLoadFailed returns false so Glide goes on with its own failure handling, and it shows the
     * download button so the file can still be fetched. onResourceReady returns true, which stops
     * Glide from setting glideTarget; the drawable goes to imageView instead.
     */
    private val glideListener: RequestListener<Drawable?> = object : RequestListener<Drawable?> {
        override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>?,
                isFirstResource: Boolean
        ): Boolean {
            downloadView.visibility = View.VISIBLE
            progressView.visibility = View.GONE
            deleteProgress.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE
            imageView.visibility = View.VISIBLE
            receiptNotAttachedView.visibility = View.GONE
            return false
        }

        override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            progressView.visibility = View.GONE
            deleteProgress.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE
            downloadView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            receiptNotAttachedView.visibility = View.GONE
            imageView.setImageDrawable(resource)
            return true
        }
    }

    /**
     * Download task
     */
    class DownloadTask(val context: Context, private val imageUri: String, val id: Int) : AsyncTask<Unit, Double, Uri?>() {

        /**
         * Set up lazily by setupNotification, which runs before any notification is posted.
         */
        private lateinit var notifyManager: NotificationManager
        private lateinit var mBuilder: NotificationCompat.Builder
        /**
         * True from onPreExecute until onPostExecute; progress updates that arrive outside that
         * window are dropped.
         */
        private var downloadInProgress = false
        /**
         * URLs containing this fixed path fragment use the shared API client; all other URLs use
         * the downloader client built from the application context.
         */
        val client: OkHttpClient = if(imageUri.contains("receiptmedia.s3/storage.example/paper-receipts")) {
            API.getInstance().client
        } else {
            API.getPicassoDownloaderClient(this.context.applicationContext)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            createDownloadStartedNotification(this.id)
            downloadInProgress = true
        }

        override fun doInBackground(vararg p0: Unit): Uri? {
            var response: Response? = null
            var sink: BufferedSink? = null
            try {
                val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val dir = File(pictures, "Brireto")
                // If the folder already exists, mkdir just returns false and the download goes on.
                dir.mkdir()
                val formatter = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                val dateString = formatter.format(Date())
                // The file is named after the local time in the formatter's pattern, with a .jpg
                // suffix.
                val outputFile = File(dir, dateString + ".jpg")
                val downloadedFile = Uri.fromFile(outputFile)

                val request = Request.Builder().url(imageUri).build()
                response = client.newCall(request).execute()

                // A non-2xx response throws, the catch below turns it into a null result, and
                // onPostExecute then posts the failed notification.
                if (!response.isSuccessful) throw IOException("Failed to download file: $response")

                val responseBody = response.body()!!
                val fileSize = responseBody.contentLength()
                var fileSizeDownloaded = 0L

                val source = responseBody.source()
                sink = outputFile.sink().buffer()

                // Each read appends up to CHUNK_SIZE bytes to the sink's buffer. At end of stream
                // the flush writes the buffered bytes to the file, and the file's Uri is returned.
                while (true) {
                    val readCount = source.read(sink.buffer, CHUNK_SIZE)
                    if (readCount == -1L) {
                        //Download done
                        sink.flush()
                        sink.close()
                        return downloadedFile
                    }
                    fileSizeDownloaded += readCount
                    // contentLength is -1 when the server gives no length, so no progress is
                    // published in that case; 4096 of 8192 bytes publishes 0.5.
                    if (fileSize > 0) publishProgress(fileSizeDownloaded.toDouble() / fileSize)
                }
            } catch (e: Exception) {
                // Any failure, including a missing body, ends with a null result.
                e.printStackTrace()
            } finally {
                // These run on every path, including the early return above.
                sink?.close()
                response?.body()?.close()
            }
            return null
        }

        override fun onProgressUpdate(vararg progressValues: Double?) {
            super.onProgressUpdate(*progressValues)
            // Several published values can arrive in one call; only the latest one is shown.
            val lastProgress = progressValues.filterNotNull().lastOrNull()

            Timber.d("onProgressUpdate")
            lastProgress?.let { createDownloadProgressNotification(this.id, it) }
        }

        override fun onPostExecute(value: Uri?) {
            super.onPostExecute(value)
            downloadInProgress = false
            Timber.d("onPostExecute")

            if (value != null)
                createDownloadCompleteNotification(this.id, value)
            else
                createDownloadFailedNotification(this.id)

        }

        /**
         * The manager and builder are created once and then reused, so titles, icons and intents
         * set by earlier calls stay on the builder.
         */
        private fun setupNotification() {
            if (!this::notifyManager.isInitialized) {
                notifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Posts on the channel with this id.
                mBuilder = NotificationCompat.Builder(context, "com.brireto.notification.channel.upload")

                mBuilder.setContentTitle("Receipt Download")
                        .setContentText("Download in progress")
                        .setSmallIcon(R.drawable.notification_icon)
            }
        }

        private fun createDownloadStartedNotification(id: Int) {
            setupNotification()
            mBuilder.setContentTitle("Receipt Download")
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setProgress((0), (0), true)
            notifyManager.notify(id, mBuilder.build())
        }

        private fun createDownloadProgressNotification(id: Int, progress: Double) {

            if (!downloadInProgress) return

            setupNotification()

            mBuilder.setContentTitle("Receipt Download")
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setProgress((100 * 10), (1000 * progress).toInt(), false)
            notifyManager.notify(id, mBuilder.build())
        }

        private fun createDownloadFailedNotification(id: Int) {
            /* Displays the result and removes the progress bar. */
            setupNotification()

            // The title and icon set earlier on the shared builder are kept.
            mBuilder.setContentText("Receipt download failed.")
            mBuilder.setProgress(0, 0, false)
            notifyManager.notify(id, mBuilder.build())
        }

        private fun createDownloadCompleteNotification(id: Int, downloadFile: Uri) {
            /* Sets up the intent to open the image. */

            val handler = Handler(Looper.getMainLooper())
            // Runs on the main looper after 100 ms; setupNotification is called again in case the
            // builder was never set up.
            handler.postDelayed({
                setupNotification()

                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // Tapping the notification opens the saved file with any app that views images.
                intent.setDataAndType(downloadFile, "image/*")
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

                mBuilder.setContentIntent(pendingIntent)

                /* Displays the result and removes the progress bar. */
                mBuilder.setContentText("Receipt download complete.")
                // Zero max with indeterminate false removes the progress bar from the
                // notification.
                mBuilder.setProgress(0, 0, false)
                notifyManager.notify(id, mBuilder.build())
            }, 100)
        }
    }
}
