package com.brireto.expense.smartmatchqueue

import com.brireto.dataproviders.localstorage.LocalStorage
import com.brireto.misc.PageType
import com.brireto.model.Page
import com.brireto.realm.Expense
import com.brireto.realm.SmartMatch
import com.brireto.server.BriretoApiService

import io.reactivex.disposables.Disposable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Drives the smart-match queue. Matches from every loaded page accumulate in matches, while page
 * keeps only the latest page for its next-page pointer. Page 1 starts loading on construction.
 */
class SmartMatchQueuePresenter(val view: SmartMatchQueueContract.View?,
                               val api: BriretoApiService,
                               val token: String,
                               val expenseStorage: LocalStorage<Expense>) :
        SmartMatchQueueContract.Presenter, Disposable {


    private var deleteCall: Call<Void>? = null
    private var smartMatchCall: Call<Page<SmartMatch>>? = null
    private var classifyMatchCall: Call<Expense>? = null

    /**
     * Placeholder until the first response. Its pageFromNext is read only once matches is
     * non-empty, and matches is filled only after page has been replaced.
     */
    private var page: Page<SmartMatch> = Page(PageType.ANY_PAGE_TYPE_WORKS_HERE)
    private val matches: MutableList<SmartMatch> = mutableListOf()

    init {
        loadQueue(1)
    }

    /**
     * Disposed means both the queue call and the classify call references are cleared, as dispose
     * does.
     */
    override fun isDisposed(): Boolean {
        return smartMatchCall == null && classifyMatchCall == null
    }

    override fun dispose() {
        smartMatchCall?.cancel()
        classifyMatchCall?.cancel()
        smartMatchCall = null
        classifyMatchCall = null
    }

    override fun removeMatch(match: SmartMatch) {
        // A match without a receipt has nothing to delete on the server, so it returns before any
        // loading state is shown.
        match.receipt ?: return
        deleteCall = api.deleteUnclassifiedReceipt(token, match.receipt!!.id)
        view?.loading(true)
        deleteCall?.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                view?.loading(false)
                view?.onNetworkError()
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>?) {
                view?.loading(false)
                if (response?.isSuccessful == true) {
                    // The row is dropped locally only after the server confirms, so a failed
                    // delete keeps it listed.
                    matches.remove(match)
                    view?.displayQueue(matches)
                } else {
                    view?.onServerError(response)
                }
            }
        })
    }

    override fun moreIfAny() {
        // An empty list restarts at page 1. Otherwise -1 means no further page, for example after
        // page 3 of 3.
        if (matches.size == 0) {
            loadQueue(1)
        }else{
            val pageFromNext = page.pageFromNext
            if(pageFromNext != -1L) {
                loadQueue(pageFromNext!!)
            }
        }
    }

    private fun loadQueue(pageNum: Long) {
        view?.loading(true)
        smartMatchCall = api.getSmartMatchQueue(token, pageNum)
        smartMatchCall?.enqueue(object : Callback<Page<SmartMatch>> {
            override fun onResponse(call: Call<Page<SmartMatch>>, response: Response<Page<SmartMatch>>?) {
                view?.loading(false)
                if (response?.isSuccessful == true) {
                    if (response.body() != null) {
                        page = response.body()!!
                        // Pages are appended rather than replaced, so the list grows with each
                        // moreIfAny.
                        matches.addAll(page.results)
                        view?.displayQueue(matches)
                    } else {
                        view?.onServerError(response)
                    }
                }
            }

            override fun onFailure(call: Call<Page<SmartMatch>>, t: Throwable) {
                view?.loading(false)
                view?.onNetworkError()
            }
        })
    }

    override fun infoSelected(match: SmartMatch, position: Int) {
        view?.displayOptions(match, position)
    }

    override fun classifyMatch(match: SmartMatch) {
        // SmartMatchFormVG has already made the match, so it only leaves the queue here.
        matches.firstOrNull { it.id == match.id }?.let { matches.remove(it) }
        view?.displayQueue(matches)
    }
}
