/*
 * Declares the two sides of the smart-match queue screen: the view shows the queue, options and
 * loading state, while the presenter reacts to row actions and paging and can be disposed.
 */
package com.brireto.expense.smartmatchqueue

import com.brireto.realm.SmartMatch
import com.brireto.server.NetworkErrorInterface
import io.reactivex.disposables.Disposable

interface SmartMatchQueueContract {
    interface View: NetworkErrorInterface {
        fun displayQueue(queue: List<SmartMatch>)
        fun displayOptions(match: SmartMatch, position: Int)
        fun loading(isLoading: Boolean)
    }

    interface Presenter: Disposable {
        fun infoSelected(match: SmartMatch, position: Int)
        fun removeMatch(match: SmartMatch)
        fun classifyMatch(match: SmartMatch)
        fun moreIfAny()
    }
}
