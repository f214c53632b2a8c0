/*
 * Binds one bank institution row: it shows the institution name and sets the row to an error look
 * or a normal look based on the bank's status. updateBank sets the name and then applies the
 * status styling.
 */
package com.brireto.settings

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beltemex.butterfly.views.setBackgroundResource as applyBackgroundResource
import com.beltemex.butterfly.views.setTextResource
import com.brireto.R
import com.brireto.banking.BankStatus
import com.brireto.model.Institution

class BankRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val bankFlag: View = itemView.findViewById(R.id.row_bank_flag)
    private val bankName: TextView = itemView.findViewById(R.id.row_bank_institution_name)
    val bankStatus: TextView = itemView.findViewById(R.id.row_bank_institution_status)
    val forwardArrow: View = itemView.findViewById(R.id.row_bank_institution_arrow)

    fun updateBank(bank: Institution, status: BankStatus) {
        // A null institution name shows as an empty label.
        bankName.text = bank.institutionName ?: ""

        updateBankStatus(status)
    }

    private fun updateBankStatus(status: BankStatus) {
        // Only the error status shows the error text with a red flag and hides the arrow; every
        // other status shows the arrow, hides the status text and uses the blue flag.
        if (status == BankStatus.BANK_STATUS_ERROR) {
            forwardArrow.visibility = View.GONE
            bankStatus.visibility = View.VISIBLE
            bankStatus.setTextResource(R.string.error)
            bankFlag.applyBackgroundResource(R.color.classificationRed)
        } else {
            forwardArrow.visibility = View.VISIBLE
            bankStatus.visibility = View.GONE
            bankFlag.applyBackgroundResource(R.color.briretoBlue)
        }
    }
}
