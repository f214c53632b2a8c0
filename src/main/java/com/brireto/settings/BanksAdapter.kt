/*
 * Adapter listing the institutions of the current banking state, one BankRowHolder per
 * institution, styled by its status. The state arrives through updateBankState, which replaces it
 * and redraws every row; until then the list is empty. A tap reports the institution together with
 * the state, and a long press reports it for deletion, both through the listener.
 */
package com.brireto.settings

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brireto.R
import com.brireto.banking.BankingState
import com.brireto.model.Institution

class BanksAdapter(private val adapterListener: BanksAdapterListener) : RecyclerView.Adapter<BankRowHolder>() {
    interface BanksAdapterListener {
        fun onDelete(bank: Institution)
        fun onSelected(bankState: BankingState, bank: Institution)
    }

    var bankState: BankingState? = null

    /**
     * Falls back to an empty list while no state is set, matching the zero item count.
     */
    private val banks: List<Institution>
        get() = bankState?.institutions ?: kotlin.collections.emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankRowHolder {
        return BankRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_bank_institution, parent, false))
    }

    override fun getItemCount(): Int = bankState?.institutions?.size ?: 0

    override fun onBindViewHolder(holder: BankRowHolder, position: Int) {
        val bank = banks[position]
        // The state must hold a status for every listed institution; a missing one makes !! throw.
        val status = bankState?.statusForInstitution(bank.institutionId)!!

        holder.updateBank(bank, status)

        // Returning true consumes the long press, so the ordinary click listener does not also
        // run.
        holder.itemView.setOnLongClickListener {
            adapterListener.onDelete(bank)
            true
        }

        // bankState is read at tap time, so the listener receives the state current at that
        // moment.
        holder.itemView.setOnClickListener { adapterListener.onSelected(bankState!!, bank) }
    }

    fun updateBankState(state: BankingState) {
        bankState = state
        notifyDataSetChanged()
    }
}
