/*
 * A Runnable worker that drains a bounded queue of receipt items, uploading each file as multipart
 * to the API and optionally posting its OCR text. After each success it deletes the matching
 * pending UnclassifiedReceiptUrl row in Realm. addUploadItems and hasMoreItems share the object's
 * lock, so once the worker sees an empty queue and sets finished, later additions are refused and
 * the caller must start a new processor. Each item yields one event in events, and the whole list
 * goes to Listener.onQueueComplete when the loop ends.
 */
package com.brireto.library

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.gson.JsonObject
import com.brireto.R
import com.brireto.application.BriretoApplication
import com.brireto.realm.UnclassifiedReceipt
import com.brireto.realm.UnclassifiedReceiptUrl
import com.brireto.realm.User
import com.brireto.server.API
import io.realm.Realm
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSource
import okio.Okio
import retrofit2.Call
import timber.log.Timber

class UriProcessor(private val uriListener: Listener) : Runnable {

    private val queueCapacity = maxQueueCapacity
    var blockingQueue = ArrayBlockingQueue<ReceiptUploadItem>(queueCapacity)
    /**
     * Counts items accepted into the queue and is the denominator in the progress text; appended
     * batches raise it while the run is under way.
     */
    var total = AtomicInteger()
    /**
     * Written only by the worker thread and handed to the listener after the loop.
     */
    var events = ArrayList<ReceiptUploadEvent>()

    /**
     * Set, under the same lock as addUploadItems, once the worker finds the queue empty.
     */
    @Volatile var finished = false
        private set

    /**
     * When receiptText is non-null, receiptText[i] pairs with uriList[i]. It must be at least as
     * long as uriList. Once the worker has finished, nothing is taken and false is returned.
     */
    @Synchronized
    fun addUploadItems(uriList: List<Uri>, receiptText: Array<String>?): Boolean {
        if (finished) return false
        val uploadItems = uriList.mapIndexed { i,it ->
            if (receiptText != null) {
                ReceiptUploadItem(it, receiptText[i])
            } else {
                ReceiptUploadItem(it, null)
            }
        }

        // Runs under this method's lock, so two batches cannot both pass the capacity check and
        // overfill the queue.
        addItemsToQueue(uploadItems, queueCapacity)
        return true
    }

    @Synchronized
    private fun hasMoreItems(): Boolean {
        // Because this shares the lock with addUploadItems, a batch either lands before the check
        // and gets processed, or sees finished and returns false.
        finished = blockingQueue.isEmpty()
        return !finished
    }

    private fun addItemsToQueue(uploadItems: List<ReceiptUploadItem>, queueCapacity: Int) {
        // Example: capacity 1000, 990 queued and a batch of 20 makes fillQueue accept 10 items;
        // the other 10 are not queued.
        if (uploadItems.size + blockingQueue.size > queueCapacity) {
            fillQueue(uploadItems, queueCapacity)
        } else {
            total.addAndGet(uploadItems.size)
            blockingQueue.addAll(uploadItems)
        }
    }

    private fun fillQueue(uploadItems: List<ReceiptUploadItem>, queueCapacity: Int) {
        val emptySlots = queueCapacity - blockingQueue.size
        // Only the accepted slots are counted, so total matches what the worker will actually
        // take.
        total.addAndGet(emptySlots)
        blockingQueue.addAll(uploadItems.take(emptySlots))
    }

    override fun run() {
        // It starts processing the blockingQueue here
        BriretoApplication.getRealm(uriListener.getContext()).use { realm ->
            val userBearerToken = User.tokenString(User.getCurrent(realm))
            while (hasMoreItems()) {
                // Does not block, because hasMoreItems just saw a non-empty queue and only this
                // thread removes items.
                val uriToUpload = blockingQueue.take()

                // Number of items already handled, so the notification shows currIndex + 1, e.g.
                // the third item reads "3 of total".
                val currIndex = events.size
                val event = uploadReceiptItem(realm, uriToUpload, userBearerToken, currIndex, total.get())

                if (event is ReceiptUploadSuccess) {
                    // Matched by the URI string; a failed delete rolls back and is ignored, and
                    // the event still counts as a success.
                    val pendingUrl = realm.where(UnclassifiedReceiptUrl::class.java).equalTo("fileUrl", uriToUpload.uri.toString()).findFirst()
                    if (pendingUrl != null) {
                        try {
                            realm.beginTransaction()
                            pendingUrl.deleteFromRealm()
                            realm.commitTransaction()
                        } catch(ex: Exception) {
                            if (realm.isInTransaction) {
                                realm.cancelTransaction()
                            }
                            // let it go.
                        }

                    }
                }

                // Exactly one event per item, failures included.
                events.add(event)
            }

            // Called on the worker thread, before the Realm is closed.
            uriListener.onQueueComplete(events)
        }
    }

    /************************************* UTILITY METHODS *********************************************/


    private fun uploadReceiptItem(realm: Realm, receiptUri: ReceiptUploadItem, userTokenString: String, currIndex: Int, totalSize: Int): ReceiptUploadEvent {
        // Every outcome becomes an event: an IOException gives a network error, a null stream an
        // unable-to-load error, and a null call an unknown error.
        try {
            val fileName = getFileName(receiptUri.uri)
            val inputStream = uriListener.getContext().contentResolver.openInputStream(receiptUri.uri)
                    ?: return ReceiptUploadUnableToLoadFile


            // Reads the whole file into memory to build the request.
            val call = createUnclassifiedReceiptCallFromURL(userTokenString, Okio.buffer(Okio.source(inputStream)), fileName) ?: return ReceiptUploadUnknownError

            // Updated before the blocking network call, so the count reflects the item being sent.
            createNotification(currIndex + 1, totalSize)
            val response = call.execute()
            return if (response.isSuccessful) {
                val unclassifiedReceipt = response.body()!!

                if (receiptUri.text != null) {
                    // An IOException here is only logged, because the receipt was already
                    // uploaded.
                    try {
                        uploadOcrText(userTokenString, unclassifiedReceipt.id, receiptUri.text)
                    } catch (ocrEx: IOException) {
                        Timber.w(ocrEx, "OCR Text, Upload failed")
                    }
                }

                ReceiptUploadSuccess(listOf(unclassifiedReceipt), listOf(receiptUri))
            } else ReceiptUploadRequestError(response)
        } catch (ioEx: IOException) {
            ioEx.printStackTrace()
            return ReceiptUploadNetworkError
        }
    }

    @Throws(IOException::class)
    private fun uploadOcrText(tokenString: String, receiptId: Long, receiptText: String) {
        // Empty text sends nothing; the response outcome is only logged, never checked.
        if (receiptText.isEmpty()) {
            return
        }

        val jsonObject = JsonObject()
        jsonObject.addProperty("receipt_id", receiptId)
        jsonObject.addProperty("text", receiptText)

        // Synchronous call, made on the worker thread.
        val response = API.getInstance().apiService.uploadReceiptOcr(tokenString, jsonObject).execute()
        Timber.d("OCR Text, Upload successful: " + response.isSuccessful)
    }

    private fun createNotification(current: Int, receiptCount: Int) {
        val context = uriListener.getContext()
        val notification = NotificationCompat.Builder(context, "com.brireto.notification.channel.upload")
                .setProgress(0, 0, true)
                .setContentText(context.resources
                        .getString(R.string.uploading_receipt, current, receiptCount))
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()

        val notifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifyMgr.notify(UnclassifiedReceiptUploader.NOTIFICATION_ID, notification)
    }

    private fun createUnclassifiedReceiptCallFromURL(tokenString: String, source: BufferedSource, name: String): Call<UnclassifiedReceipt>? {
        // use closes the source and the underlying stream after reading, whether or not it throws.
        source.use {
            try {
                val bytes = source.readByteArray()
                val arrayRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), bytes)
                val image = MultipartBody.Part.createFormData("receipt", name, arrayRequestBody)
                val text = RequestBody.create(MediaType.parse("multipart/form-data"), "Unclassified Receipt")
                // Returns an unexecuted Call, which uploadReceiptItem executes.
                return API.getInstance().apiService.uploadUnclassifiedReceipt(tokenString, text, image)
            } catch (ioEx: IOException) {
                ioEx.printStackTrace()
                return null
            }
        }
    }

    private fun getFileName(receiptUri: Uri): String {
        // Example: last segment "IMG_1234.png" becomes "IMG_1234.jpg", and "photo.v2.jpeg" becomes
        // "photo.jpg".
        return receiptUri.pathSegments.last().split(".")[0] + ".jpg"
    }


    /***************************************************************************************************/
    /************************************* INNER CLASSES ***********************************************/
    /***************************************************************************************************/

    interface Listener {
        /**
         * Supplies the Context for the content resolver, the Realm and notifications.
         */
        fun getContext(): Context
        /**
         * Invoked once per processor, on its worker thread, with every item's event.
         */
        fun onQueueComplete(uploadEvents: List<ReceiptUploadEvent>)
    }
}
