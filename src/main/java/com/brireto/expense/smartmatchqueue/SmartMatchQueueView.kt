/*
 * Shows a queue of smart matches in a list where each entry can be deleted or sent off to pick a
 * transaction, and then classified when a result comes back. The constructor builds the presenter
 * from the current user's token, the API service and Realm-backed expense storage, and gives that
 * presenter to the list adapter. The presenter drives the screen through loading, displayQueue,
 * displayOptions and the error callbacks. Classifying leaves through container.goTo with request
 * code 107, carrying a JSON copy of the match and its list position. onResult reads both back.
 */
package com.brireto.expense.smartmatchqueue

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.brireto.R
import com.brireto.baseui.BaseContainedView
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.ViewContainer
import com.brireto.dataproviders.localstorage.ExpenseRealmStorage
import com.brireto.expense.ExpenseSelectTransactionView
import com.brireto.library.Utils
import com.brireto.realm.SmartMatch
import com.brireto.realm.User
import com.brireto.realm.Variables
import com.brireto.server.API

import retrofit2.Response

class SmartMatchQueueView : BaseContainedView, SmartMatchQueueContract.View {
    var recyclerView: RecyclerView? = null
    var progress: ProgressBar? = null
    var presenter: SmartMatchQueueContract.Presenter? = null

    private var dialogClickListener: DialogInterface.OnClickListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, container: ViewContainer?, arguments: Bundle?) : super(context, container, arguments) {
        inflate(context, R.layout.view_smart_match_queue, this)

        recyclerView = findViewById(R.id.recycler_view)
        progress = findViewById(R.id.progress)

        val user = User.getCurrent(container?.realm)
        val token = User.tokenString(user)

        val apiService = API.getInstance().apiService
        val realm = this.container.realm

        val expenseStorage = ExpenseRealmStorage(realm)
        // The presenter must exist before the adapter below is built, because the adapter gets it
        // through a non-null assertion.
        presenter = SmartMatchQueuePresenter(this, apiService, token, expenseStorage)

        recyclerView?.let {
            it.adapter = QueueAdapter(mutableListOf(), presenter!!)
        }

        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun loading(isLoading: Boolean) {
        progress?.let {
            // GONE rather than INVISIBLE, so the hidden bar frees its layout space.
            it.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun displayQueue(queue: List<SmartMatch>) {
        (recyclerView?.adapter as? QueueAdapter)?.updateQueue(queue)
    }

    override fun displayOptions(match: SmartMatch, position: Int) {
        dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // which is the tapped item's index in sequences: 0 is classify and 1 is delete. 2
                // (cancel) matches no branch and does nothing.
                when (which) {
                    1 -> {// delete
                        presenter?.removeMatch(match)
                    }
                    0 -> {// classify
                        val bundle = Bundle()
                        // Sets the default business on the match before it is serialized, so the
                        // copy sent on carries it. The assertion throws if no default business is
                        // set.
                        match.business = Variables.getCurrent(context).defaultBusiness!!.toBusiness()
                        bundle.putString(SMART_MATCH_JSON, API.getInstance().gson.toJson(SmartMatch.createHashMap(match)))
                        // The position comes back in the result intent and is checked against the
                        // queue size there.
                        bundle.putInt("index", position)
                        // Request code 107 must match the check in onResult, or the result is
                        // ignored.
                        container.goTo(ExpenseSelectTransactionView::class.java, 107, bundle, BaseViewContainerActivity.pushPop)
                    }
                }
            }
        }
        val builder = AlertDialog.Builder(container.containerActivity, R.style.BriretoAlertDialog)
        val sequences = arrayOf<CharSequence>(
                resources.getString(R.string.label_classify),
                resources.getString(R.string.label_delete),
                resources.getString(R.string.label_cancel))

        builder.setTitle(R.string.remove_receipt).setItems(sequences, dialogClickListener).create().show()
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 107) {
            handleSelectTransactionResult(data)
        }
    }

    private fun handleSelectTransactionResult(data: Intent?) {
        data ?: return
        val index = data.getIntExtra("index", -1)
        // Elvis binds tighter than >=, so a null queue counts as size 0 and any index is rejected.
        // With three entries, index 3 fails, and so does the -1 default.
        if (index == -1 || index >= adapter.queue?.size ?: 0) {
            Toast.makeText(getContext(), R.string.error_setting_transaction, Toast.LENGTH_LONG).show()
            return
        }
        val parser = JsonParser()
        try {
            // Reads back the JSON stored under SMART_MATCH_JSON. Malformed text lands in the catch
            // and shows the same toast as a bad index.
            val parse = parser.parse(data.getStringExtra(SMART_MATCH_JSON))
            val smartMatch = API.getInstance().gson.fromJson(parse, SmartMatch::class.java)
            presenter?.classifyMatch(smartMatch)
        } catch (e: JsonSyntaxException) {
            Toast.makeText(getContext(), R.string.error_setting_transaction, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A hard cast that expects the QueueAdapter installed in the constructor, unlike
     * displayQueue's safe cast.
     */
    val adapter: QueueAdapter
        get() {
            return recyclerView?.adapter as QueueAdapter
        }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the presenter?. calls in the dialog and result paths do nothing, because the
        // presenter is set to null.
        dialogClickListener = null
        presenter?.dispose()
        presenter = null
    }

    override fun onNetworkError() {
        Snackbar.make(this, R.string.error_network_access_unavailable, Snackbar.LENGTH_LONG).show()
    }

    override fun onServerError(response: Response<*>?) {
        // A null response shows no message at all.
        if (response != null) {
            val errorMsg = Utils.getErrorMessageFromResponse(response, resources, "")
            Snackbar.make(this, errorMsg, Snackbar.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * The key is shared by the bundle sent out in displayOptions and the intent read in
         * handleSelectTransactionResult.
         */
        const val SMART_MATCH_JSON = "com.brireto.bigview.UnclassifiedReceiptSelect.SMART_MATCH_JSON"
    }
}
