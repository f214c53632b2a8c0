/*
 * Fetches the possible receipts for a smart match's transaction page by page and hands the growing
 * list, without duplicate ids, to a Listener. initialize() shows receipts already stored on the
 * match, or otherwise requests page 1. loadMoreReceipts() then follows the last page's
 * pageFromNext until it is -1. Each request cancels the one before it, runs on the IO scheduler
 * and delivers its result on the main thread. dispose() cancels the request in flight.
 */
package com.brireto.expense.smartmatchreceipt

import com.brireto.misc.PageType
import com.brireto.model.Page
import com.brireto.realm.SmartMatch
import com.brireto.realm.UnclassifiedReceipt
import com.brireto.server.NetworkErrorInterface
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

class PossibleReceiptProvider(
        val api: PossibleReceiptsInterface,
        val token: String,
        val match: SmartMatch,
        val listener: Listener?) : Disposable {

    /**
     * Subscription of the latest request; it is null before the first load, so isDisposed()
     * reports true then.
     */
    var disposable: Disposable? = null

    /**
     * Last page received from the server, whose pageFromNext drives loadMoreReceipts(); until a
     * response arrives it is a placeholder page.
     */
    var page = Page<UnclassifiedReceipt>(PageType.ANY_PAGE_TYPE_WORKS_HERE)
    /**
     * Stays false until a successful response, so loadMoreReceipts() keeps asking for page 1 even
     * after initialize() showed stored receipts.
     */
    var pageLoaded: Boolean = false
    /**
     * Accumulates across pages; the same list instance is passed to showReceipts() each time.
     */
    private val receipts = mutableListOf<UnclassifiedReceipt>()

    override fun isDisposed(): Boolean {
        return disposable?.isDisposed ?: true
    }

    override fun dispose() {
        disposable?.dispose()
    }

    fun initialize() {
        // Stored receipts are shown without a request and without touching the loading indicator.
        if (match.possibleReceipts.size > 0) {
            receipts.addAll(match.possibleReceipts)
            listener?.showReceipts(receipts)
        } else {
            loadPage(1)
        }
    }

    fun loadMoreReceipts() {
        if (!pageLoaded) {
            loadPage(1)
        } else {
            val pagingPage = page.pageFromNext
            // A value of -1 means there is no next page, so nothing is requested.
            if (pagingPage != -1L) {
                loadPage(pagingPage)
            }
        }
    }

    private fun loadPage(pageNum: Long) {
        // Only the first page shows the loading indicator, but loading(false) is still sent when
        // any page's result arrives.
        if (pageNum == 1L) {
            listener?.loading(true)
        }
        // Cancelling the earlier request keeps one call in flight, so a slower, older response
        // cannot overwrite page.
        disposable?.dispose()
        disposable = api.getPossibleReceipts(
                tokenString = token,
                transactionId = match.transaction?.id ?: -1,
                page = pageNum
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    listener?.loading(false)
                    // With Retrofit's Result wrapper, a non-null error() means the call failed
                    // without any HTTP response.
                    if (it.error() != null) {
                        listener?.onNetworkError()
                    } else if (it.response()?.isSuccessful == true) {
                        page = it.response()!!.body()!!
                        pageLoaded = true
                        // Append only receipts that are not already in the list
                        page.results.forEach { result ->
                            if (!receipts.any { it.id == result.id }) {
                                receipts.add(result)
                            }
                        }
                        listener?.showReceipts(receipts)
                    } else {
                        // An HTTP response arrived but its status was not successful.
                        listener?.onServerError(it.response()!!)
                    }
                })
    }


    interface Listener : NetworkErrorInterface {
        fun loading(loading: Boolean)
        fun showReceipts(receipts: MutableList<UnclassifiedReceipt>)
    }

    interface PossibleReceiptsInterface {
        /**
         * The Result wrapper turns both HTTP errors and I/O failures into emitted values instead
         * of onError, which the single Consumer relies on.
         */
        @GET("rest/web/transaction/{id}/possible-receipts")
        fun getPossibleReceipts(
                @Header("Authorization") tokenString: String,
                @Path(value = "id") transactionId: Long,
                @Query(value = "page") page: Long
        ): Observable<Result<Page<UnclassifiedReceipt>>>
    }
}
