/*
 * Shows a sorted, paged list of trips waiting to be classified, with each row a ClassifyTripView
 * whose buttons file the trip as charity, medical, personal or business. Binding the last row asks
 * the data manager for the next page and tells the adapter listener. New data arrives through
 * updateTrips, which diffs the rows by trip id and by content. Classification and edit requests go
 * out through the PagerRecyclerViewInterface listener, which also hears when merge selections are
 * cleared. cleanUp drops the listener, the adapter listener and the data manager together.
 */
package com.brireto.trip.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.baseui.BaseViewContainerActivity
import com.brireto.baseui.BriretoVGActivity
import com.brireto.baseui.ViewContainer
import com.brireto.datamanagers.BusinessDataManager
import com.brireto.datamanagers.TripUnclassifiedDataManager
import com.brireto.model.ClassifiableTrip
import com.brireto.realm.Business
import com.brireto.realm.Vehicle
import com.brireto.trip.ClassifyTripView
import com.brireto.trip.PagerRecyclerViewInterface
import com.brireto.trip.TripFormVG
import com.brireto.ui.recyclerview.ClassifiableTouchHelperAdapter

class AutoTripAdapter(trips: MutableList<ClassifiableTrip>,
                      private var dataManager: TripUnclassifiedDataManager?,
                      private val businessDataManager: BusinessDataManager,
                      private val tripListener: ClassifyTripView.ClassifyTripListener,
                      private val charity: Business?,
                      private val medical: Business?)
    : RecyclerView.Adapter<AutoTripAdapter.AutoTripViewHolder>(), ClassifiableTouchHelperAdapter<ClassifiableTrip> {

    /**
     * This is the same list object passed to the constructor, so the init sort and every add,
     * clear and merge flag change also affect the caller's list.
     */
    var trips: MutableList<ClassifiableTrip> = trips
    private var listener: PagerRecyclerViewInterface? = null
    private var adapterListener: AutoTripAdapterInterface? = null

    init {
        // Needs ClassifiableTrip to be Comparable, and sorts in place, so rows start in that order
        // before any diff runs.
        trips.sort()
    }

    fun setAdapterListener(listener: AutoTripAdapterInterface) {
        adapterListener = listener
    }

    fun removeAdapterListener() {
        adapterListener = null
    }

    fun cleanUp() {
        listener = null
        removeAdapterListener()
        // shouldPullMore dereferences dataManager with !!, so no row may be bound after this runs.
        dataManager = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoTripViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_auto_trip, parent, false)
        return AutoTripViewHolder(view as FrameLayout)
    }

    override fun onViewRecycled(holder: AutoTripViewHolder) {
    }

    override fun onBindViewHolder(holder: AutoTripViewHolder, position: Int) {

        // Example: with 20 trips, binding position 19 while no pull is running and more pages
        // exist starts the next page fetch.
        if (shouldPullMore(position)) {
            dataManager!!.pullMore()
            if (adapterListener != null) {
                adapterListener!!.onPullMore()
            }
        }
        // A reused row view may carry a rotation from earlier use, so it is reset before
        // rebinding.
        holder.itemView.rotationY = 0f

        val currentItem = trips[position]
        // Makes this holder the trip's presenter, and the holder's presenter callbacks do nothing.
        currentItem.setViewListener(holder)

        holder.classifyTripView.listMode()
        holder.classifyTripView.setTripListener(tripListener)
        holder.classifyTripView.initializeView(currentItem, dataManager)

        holder.classifyTripView.resumeMap()
        // The purpose becomes the localized charity label, or stays as it was if the view has no
        // resources. When no charity business was given, the trip keeps its own business.
        holder.classifyTripView.charityButton.setOnClickListener { view ->
            val string = view?.resources?.getString(R.string.charity) ?: currentItem.purpose
            currentItem.purpose = string
            if (charity != null) {
                saveAsPersonal(currentItem, charity)
            } else {
                saveAsPersonal(currentItem, currentItem.getmBusiness())
            }
        }
        // Follows the charity flow, using the medical label and the medical business instead.
        holder.classifyTripView.medicalButton.setOnClickListener { view ->
            val string = view?.resources?.getString(R.string.medical) ?: currentItem.purpose
            currentItem.purpose = string
            if (medical != null) {
                saveAsPersonal(currentItem, medical)
            } else {
                saveAsPersonal(currentItem, currentItem.getmBusiness())
            }
        }
        holder.classifyTripView.personalButton.setOnClickListener {
            saveAsPersonal(currentItem, currentItem.getmBusiness())
        }
        // A complete trip is saved at once, while an incomplete one opens TripFormVG for it. That
        // needs the row's context to be a ViewContainer, or the cast throws.
        holder.classifyTripView.businessButton.setOnClickListener { view ->
            if (currentItem.isComplete) {
                saveAsBusiness(currentItem)
            } else {
                val context = view.context
                (context as ViewContainer).goTo(
                        TripFormVG(BriretoVGActivity.vgStack,
                                currentItem.tripId,
                                currentItem),
                        BaseViewContainerActivity.slideUpDown
                )
            }
        }


    }


    fun updateTrips(updatedTrips: List<ClassifiableTrip>) {
        // The diff is computed while trips still holds the old rows, because the callback reads
        // that same list. Clearing first would diff against an empty list.
        val diffResult = DiffUtil.calculateDiff(AutoTripDiffCallback(updatedTrips, trips))
        trips.clear()
        trips.addAll(updatedTrips)
        diffResult.dispatchUpdatesTo(this)
    }

    private fun shouldPullMore(position: Int): Boolean {
        // True only for the last row, and only while no pull is running and more pages remain.
        return position == trips.size - 1 &&
                !dataManager!!.isPulling &&
                dataManager!!.morePagesAvailable()
    }

    override fun getItemCount(): Int {
        return trips.size
    }

    fun setListener(mListener: PagerRecyclerViewInterface?) {
        this.listener = mListener
    }

    fun clearMergeItems() {
        // Resets every trip's merge flag, then tells the listener. No row is notified to redraw.
        for (trip in trips) {
            trip.isSelectedForMerge = false
        }
        listener?.onMergeItemsCleared()
    }

    /**
     * Returns null instead of throwing when the index is outside the list.
     */
    fun getClassifiableTrip(index: Int): ClassifiableTrip? {
        var trip: ClassifiableTrip?
        try {
            trip = trips[index]
        } catch (e: IndexOutOfBoundsException) {
            trip = null
        }
        return trip
    }

    fun selectItemForMerge(checked: Boolean, tripId: Long) {
        // Only the first trip with a matching id changes. An unknown id changes nothing, and no
        // row is redrawn.
        for (i in 0 until trips.size) {
            val trip = trips[i]
            if (trip.tripId == tripId) {
                trip.isSelectedForMerge = checked
                break
            }
        }
    }

    fun getIndex(item: ClassifiableTrip?): Int {
        // Returns -1 when the item, or null, is not in the list.
        return trips.indexOf(item)
    }

    fun addItem(item: ClassifiableTrip, position: Int) {
        // Inserts without notifying RecyclerView, so the caller handles the refresh.
        trips.add(position, item)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Only notifies the move, and leaves the order of trips as it is.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun saveAsBusiness(item: ClassifiableTrip) {
        listener?.saveAsBusiness(item)
    }

    override fun saveAsPersonal(item: ClassifiableTrip, business: Business) {
        // The business is set on the trip only when a listener exists.
        if (listener != null) {
            item.setmBusiness(business)
        }
        listener!!.saveAsPersonal(item)
    }

    override fun saveAsPersonal(item: ClassifiableTrip) {
        listener!!.saveAsPersonal(item)
    }

    /**
     * Uses the same bounds handling as getClassifiableTrip.
     */
    override fun getItem(position: Int): ClassifiableTrip? {
        var item: ClassifiableTrip?
        try {
            item = trips[position]
        } catch (e: IndexOutOfBoundsException) {
            item = null
        }
        return item

    }

    override fun requestEdit(item: ClassifiableTrip) {
        listener?.makeModal(item)
    }

    interface AutoTripAdapterInterface {
        fun onPullMore()
    }

    /**
     * Row holder that also serves as the trip's presenter. Its four presenter callbacks do
     * nothing, so trip changes reach the row only through rebinding.
     */
    class AutoTripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ClassifiableTrip.ClassifyTripPresenter {
        var classifyTripView: ClassifyTripView = itemView.findViewById<ClassifyTripView>(R.id.classify_trip_view)

        fun cleanUpMap() {
            classifyTripView.cleanUpMap()
        }

        override fun eventsAvailable() = Unit

        override fun updatePurpose(purpose: String) = Unit

        override fun updateVehicle(vehicle: Vehicle) = Unit

        override fun updateBusiness(business: Business) = Unit
    }

    private class AutoTripDiffCallback(
            private val newList: List<ClassifiableTrip>,
            private val oldList: List<ClassifiableTrip>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Rows match by trip id alone, which lets DiffUtil detect moves of the same trip.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldTrip = oldList[oldItemPosition]
            val newTrip = newList[newItemPosition]
            return oldTrip.tripId == newTrip.tripId
        }

        /**
         * A matched row is redrawn when its vehicle, business, date, distance or either address
         * differs.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldTrip = oldList[oldItemPosition]
            val newTrip = newList[newItemPosition]
            return (oldTrip.tripId == newTrip.tripId
                    && oldTrip.hasSameVehicle(newTrip)
                    && oldTrip.hasSameBusiness(newTrip)
                    && oldTrip.sameDate(newTrip)
                    && oldTrip.distance == newTrip.distance
                    && oldTrip.sameStartAddress(newTrip)
                    && oldTrip.sameEndAddress(newTrip))
        }
    }

}
