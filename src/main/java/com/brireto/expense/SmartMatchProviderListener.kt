/*
 * Routes a smart match form's provider callbacks to that form's error and progress display and to
 * the hosting activity's result. The form and activity are held only through WeakReferences. Each
 * callback re-reads them and does nothing if they are gone. A save returns RESULT_OK with
 * matchIndex and the form's lastSmartMatch as JSON. A delete leaves through a back press.
 */
package com.brireto.expense

import android.app.Activity
import android.content.Intent
import com.brireto.R
import com.brireto.dataproviders.BaseProvider
import com.brireto.server.API
import retrofit2.Response
import java.lang.ref.WeakReference

class SmartMatchProviderListener(xml: SmartMatchFormXml, activity: Activity, private val matchIndex: Int) : BaseProvider.ProviderListener {

    /**
     * Weak references keep this listener from holding the form or activity in memory after they
     * are gone.
     */
    private val xmlRef = WeakReference(xml)
    private val activityRef = WeakReference(activity)
    private val xml: SmartMatchFormXml?
        get() = xmlRef.get()
    private val activity: Activity?
        get() = activityRef.get()

    override fun onNetworkFailure() {
        xml?.displayError(R.string.error_network_access_unavailable)
    }

    override fun onUnexpectedError() {
        xml?.displayError(R.string.error_unknown)
    }

    override fun onBadRequest(response: Response<*>, logMessage: String) {
        xml?.displayErrorFromResponse(response, logMessage)
    }

    override fun showLoading() {
        xml?.showProgress()
    }

    override fun hideLoading() {
        xml?.hideProgress()
    }

    override fun onItemSaved() {
        // Both the activity and the form must still exist. If either has been collected, the save
        // result is dropped without finishing.
        val activity = this.activity ?: return
        xml ?: return

        // The activity's own launch intent is reused as the result. Any extras it was started with
        // go back alongside the index and the match.
        val intent = activity.intent
        intent.putExtra("index", matchIndex)
        // lastSmartMatch is serialized directly with gson, not through the createHashMap form that
        // the meeting views return.
        intent.putExtra("com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON",
            API.getInstance().gson.toJson(xml!!.lastSmartMatch))
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()

    }

    override fun onItemDeleted() {
        // Deletion sets no result here and relies on the activity's back handling to close it.
        activity?.onBackPressed()
    }
}
