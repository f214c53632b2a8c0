/*
 * Runs a foreground service that takes lists of receipt URIs, optionally paired with OCR text,
 * from intent extras and hands them to a UriProcessor running on its own thread. The service is
 * also that processor's Listener: it supplies the Context and, once the worker drains its queue,
 * receives the collected upload events. It folds them into at most one error and one combined
 * success and publishes these on the shared receiptUploadObs subject. Starts that arrive while a
 * worker is active append to its queue, and the service stops only once no unfinished processor
 * remains.
 */
package com.brireto.library

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.brireto.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Bound on UriProcessor's pending queue; a batch that would overflow it is cut down to the free
 * slots.
 */
const val maxQueueCapacity = 1000
const val debugCapacity = 5

class UnclassifiedReceiptUploader : Service(), UriProcessor.Listener {

    /**
     * Volatile because onQueueComplete reads it on the worker thread while onStartCommand and
     * onDestroy write it on the main thread.
     */
    @Volatile private var uriProcessor: UriProcessor? = null
    /**
     * Changed only when a start carries the extra, so a false value carries over to later batches
     * that omit it.
     */
    private var notifyErrors: Boolean = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var result = START_STICKY

        // A null intent or one without URIs returns START_NOT_STICKY, so the system does not
        // recreate the service for nothing to do.
        if (intent == null || !intent.hasExtra(EXTRA_RECEIPT_URIS)) {
            result = START_NOT_STICKY
        } else {
            if (intent.hasExtra(EXTRA_NOTIFY_ERRORS)) {
                notifyErrors = intent.getBooleanExtra(EXTRA_NOTIFY_ERRORS, true)
            }

            // Each parcelable is cast to Uri; an element of another type throws ClassCastException
            // here.
            val receiptUris: List<Uri>? = intent.getParcelableArrayExtra(EXTRA_RECEIPT_URIS)?.map { it -> it as Uri }
            val receiptText: Array<String>? = intent.getStringArrayExtra(EXTRA_RECEIPT_TEXT)

            if (receiptUris != null) {
                // Shows "1 of batch size"; the worker later replaces this notification through the
                // same NOTIFICATION_ID as items progress.
                startForeground(NOTIFICATION_ID, createNotification(1, receiptUris.size))
                // Automatically kicks off processing if initial processor.
                val processor = uriProcessor
                // The first start, or one after the worker has found its queue empty, creates a
                // processor and its worker thread. Other starts only append to the existing queue.
                if (processor == null || !processor.addUploadItems(receiptUris, receiptText)) {
                    uriProcessor = UriProcessor(this)
                    // A fresh processor is never finished, so this add always succeeds before its
                    // thread starts.
                    uriProcessor!!.addUploadItems(receiptUris, receiptText)
                    Thread(uriProcessor).start()
                }
            }
        }

        return result
    }

    private fun createNotification(current: Int, receiptCount: Int): Notification {
        return NotificationCompat.Builder(this, "com.brireto.notification.channel.upload")
                .setProgress(0, 0, true)
                .setContentText(resources
                        .getString(R.string.uploading_receipt, current, receiptCount))
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun getContext(): Context {
        return this
    }

    override fun onQueueComplete(uploadEvents: List<ReceiptUploadEvent>) {
        processEventList(uploadEvents)
        // A later start may already have a new processor at work; the service stops only without one.
        if (uriProcessor?.finished != false) {
            cancelNotification()
            stopSelf()
        }
    }

    override fun onDestroy() {
        uriProcessor = null
        super.onDestroy()
    }

    /***************************************************************************************************/
    /************************************* PRIVATE METHODS *********************************************/
    /***************************************************************************************************/

    private fun processEventList(events: List<ReceiptUploadEvent>) {
        // Receipts and their URIs are flattened from every success event, keeping their order.
        val receipts = events.filterIsInstance<ReceiptUploadSuccess>().flatMap { it.receiptsUploaded }
        val uris = events.filterIsInstance<ReceiptUploadSuccess>().flatMap { it.uploadUris }
        // Only the first failure of any kind is kept, so several failed items produce a single
        // error event.
        val errors = events.firstOrNull { it is ReceiptUploadNetworkError || it is ReceiptUploadRequestError || it is ReceiptUploadUnknownError || it is ReceiptUploadUnableToLoadFile }

        // Example: [Success(a), NetworkError, Success(b), RequestError] emits NetworkError, then
        // Success([a, b], [ua, ub]).
        if (errors != null && notifyErrors) {
            emitUploadEvent(errors)
        }

        if (!receipts.isEmpty()) {
            emitUploadEvent(ReceiptUploadSuccess(receipts, uris))
        }
    }

    /**
     * The subject is exposed only as an Observable, so emitting casts it back; a PublishSubject
     * delivers only to current subscribers, here on the worker thread.
     */
    private fun emitUploadEvent(event: ReceiptUploadEvent) {
        (receiptUploadObs as PublishSubject<ReceiptUploadEvent>).onNext(event)
    }


    /**
     * Cancels the notification
     */
    private fun cancelNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    companion object {

        const val EXTRA_NOTIFY_ERRORS = "com.brireto.receipt.EXTRA_NOTIFY_ERRORS"
        const val EXTRA_RECEIPT_TEXT = "com.brireto.receipt.EXTRA_RECEIPT_TEXT"
        const val EXTRA_RECEIPT_URIS = "com.brireto.receipt.EXTRA_RECEIPT_URIS"

        /**
         * Shared with UriProcessor so its progress updates replace the foreground notification
         * rather than adding another.
         */
        const val NOTIFICATION_ID = 5137

        val receiptUploadObs: Observable<ReceiptUploadEvent> = PublishSubject.create()
    }
}
