/*
 * Binds the smart-match queue to rows of QueueMatchItem views and forwards row actions to the
 * presenter. The adapter owns the list it displays: updateQueue replaces its contents in place and
 * lets DiffUtil animate the changes, while binding the final position asks the presenter to page
 * in more matches.
 */
package com.brireto.expense.smartmatchqueue

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brireto.realm.SmartMatch

class QueueAdapter(
        val queue: MutableList<SmartMatch>,
        val presenter: SmartMatchQueueContract.Presenter
        ): RecyclerView.Adapter<QueueHolder>(){

    override fun onBindViewHolder(holder: QueueHolder, position: Int) {
        val match = queue[position]

        holder.matchItem.setTotal(
                match.receipt?.getFormattedCost())
        holder.matchItem.setDate(
                match.receipt?.getJavaDate())
        // The position is captured when the row is bound and passed back with the match.
        holder.matchItem.onInfoClick{
            presenter.infoSelected(match, position)
        }
        holder.matchItem.loadReceipt(match.receipt?.imageUrl)

        // Reaching the last item asks the presenter for the next page
        if(position == queue.size - 1){
            presenter.moreIfAny()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueHolder {
        val holder: View = LayoutInflater.from(parent.context).inflate(
                com.brireto.R.layout.row_match_queue, parent, false)
        return QueueHolder(holder)
    }

    override fun getItemCount(): Int = queue.size

    override fun onViewRecycled(holder: QueueHolder) {
        // Dropping the split halves when a row leaves the screen keeps the reused view from
        // holding the previous receipt's bitmaps.
        holder.matchItem.bottomBitmap = null
        holder.matchItem.topBitmap = null
        super.onViewRecycled(holder)
    }

    fun updateQueue(updatedQueue: List<SmartMatch>){
        // The callback reads queue by reference, so the diff must be computed before the list is
        // cleared; dispatching afterwards keeps getItemCount in step with the notified changes.
        val result = DiffUtil.calculateDiff(QueueDiffCallback(queue, updatedQueue))
        queue.clear()
        queue.addAll(updatedQueue)
        result.dispatchUpdatesTo(this)
    }
}
